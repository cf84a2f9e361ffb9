package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(WeddarTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {

	private WeddarServer server;
	private WeddarServer.User ana;
	private EditProfileActivity screen;
	private Button save;

	@Before
	public void open() {
		server = TestDevice.connect();
		ana = TestDevice.signIn(server, "Ana");
		screen = Robolectric.setupActivity(EditProfileActivity.class);
		save = (Button) screen.findViewById(R.id.btn_eps_save_profile);
		TestDevice.waitFor(() -> name().equals("Name: Ana")
				&& ((ImageView) screen.findViewById(R.id.iv_eps_avatar)).getDrawable() != null);
	}

	private String name() {
		return ((TextView) screen.findViewById(R.id.tv_eps_name)).getText().toString();
	}

	private void typeName(String name) {
		screen.findViewById(R.id.btn_eps_change_name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void aNewNameOfMoreThanTwoLettersIsSavedOnTheServer() {
		typeName("Al");
		assertFalse(save.isEnabled());

		typeName("Anabela");
		assertTrue(save.isEnabled());
		assertEquals("Name: Anabela", name());
		save.performClick();
		assertFalse(save.isEnabled());
		TestDevice.waitFor(() -> screen.getString(R.string.profile_save_changes_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Anabela", server.user(ana.token).name);
	}

	@Test
	public void aCameraPictureIsUploadedAsTheAvatar() throws Exception {
		screen.findViewById(R.id.btn_eps_change_avatar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(save.isEnabled());

		save.performClick();
		TestDevice.waitFor(() -> screen.getString(R.string.profile_save_changes_success).equals(ShadowToast.getTextOfLatestToast()));
		byte[] saved = Files.readAllBytes(new File(screen.getFilesDir(), "newavatar.png").toPath());
		try (InputStream avatar = new URL(ana.pictureUrl()).openStream()) {
			assertArrayEquals(saved, avatar.readAllBytes());
		}
	}

	@Test
	public void aFailedUploadEnablesSaveAgain() {
		typeName("Anabela");
		server.reset();
		save.performClick();
		TestDevice.waitFor(() -> screen.getString(R.string.profile_save_changes_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(save.isEnabled());
	}
}
