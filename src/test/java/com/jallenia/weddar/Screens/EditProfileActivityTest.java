/*
 * Drives the profile editor against the test server. Each test signs a user in, opens the screen
 * and waits until the name and avatar have loaded. It then changes the name or the avatar through
 * the screen's own dialogs and checks the result on the server. Save turns on for an accepted
 * change and off while a save runs, and toasts tell success from failure.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
		// Waiting on both keeps later assertions from racing the screen's first load.
		TestDevice.waitFor(() -> name().equals("Name: Ana")
				&& ((ImageView) screen.findViewById(R.id.iv_eps_avatar)).getDrawable() != null);
	}

	private String name() {
		return ((TextView) screen.findViewById(R.id.tv_eps_name)).getText().toString();
	}

	private void typeName(String name) {
		screen.findViewById(R.id.btn_eps_change_name).performClick();
		// The dialog's custom view is the EditText itself, so the name is typed straight into it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close so that the next getLatestAlertDialog returns a new one.
		TestDevice.waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void aNewNameOfMoreThanTwoLettersIsSavedOnTheServer() {
		typeName("Al");
		// A two-letter name is rejected, so no change is pending and Save stays off.
		assertFalse(save.isEnabled());

		typeName("Carlos");
		assertTrue(save.isEnabled());
		typeName("Al"); // dropped: the name shown stays the one saved
		assertEquals("Name: Carlos", name());
		save.performClick();
		// Save turns off as soon as the save starts, before any reply arrives.
		assertFalse(save.isEnabled());
		TestDevice.waitFor(() -> screen.getString(R.string.profile_save_changes_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Carlos", server.user(ana.token).name);
	}

	/** The avatar dialog's button (camera or gallery), the picker's result, then Save until it succeeds. */
	private void saveAvatarFrom(int button, Intent result) {
		// Clears earlier toasts so that the wait below cannot be met by the success toast of an
		// earlier save in the same test.
		ShadowToast.reset();
		screen.findViewById(R.id.btn_eps_change_avatar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The picker may start after the dialog click returns, so wait until it has been recorded.
		TestDevice.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Hands the picker's result back as if the camera or gallery had returned it with
		// RESULT_OK.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
		assertTrue(save.isEnabled());

		save.performClick();
		TestDevice.waitFor(() -> screen.getString(R.string.profile_save_changes_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCameraPictureIsUploadedAsTheAvatar() throws Exception {
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		saveAvatarFrom(DialogInterface.BUTTON_POSITIVE, new Intent().putExtra("data", photo));
		// The screen writes the chosen picture to newavatar.png in its files dir, and the server's
		// copy must match it byte for byte.
		byte[] saved = Files.readAllBytes(new File(screen.getFilesDir(), "newavatar.png").toPath());
		try (InputStream avatar = new URL(ana.pictureUrl()).openStream()) {
			assertArrayEquals(saved, avatar.readAllBytes());
		}
	}

	/** The device's media store: one picture, with the file path that getPath reads under images/ only. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself. The test sets the file before
		 * the first pick.
		 */
		static File picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answering null for other paths means a documents URI yields no file path. That pick
			// therefore covers the case where the picture can only come through openFile.
			if (!uri.getPath().startsWith("/images/")) return null;
			MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			row.addRow(new Object[] {picture.getPath()});
			return row;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aGalleryPictureIsUploadedAsTheAvatarWithOrWithoutAFilePath() throws Exception {
		// The file lives in the screen's cache dir and is rewritten for each pick.
		Gallery.picture = new File(screen.getCacheDir(), "picked.png");
		Robolectric.setupContentProvider(Gallery.class, "media.example");
		String[] picks = {"images/1", "documents/1"};
		// A different colour for each pick proves that the second upload replaced the first.
		int[] colours = {0xFFCC3366, 0xFF33CC66};
		for (int i = 0; i < picks.length; i++) {
			Bitmap picked = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
			picked.eraseColor(colours[i]);
			try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
				picked.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			saveAvatarFrom(DialogInterface.BUTTON_NEUTRAL, new Intent().setData(Uri.parse("content://media.example/" + picks[i])));
			try (InputStream avatar = new URL(ana.pictureUrl()).openStream()) {
				Bitmap held = BitmapFactory.decodeStream(avatar);
				// PNG is lossless, so the centre pixel of the stored avatar must equal the exact
				// colour that was drawn.
				assertEquals(colours[i], held.getPixel(held.getWidth() / 2, held.getHeight() / 2));
			}
		}
	}

	@Test
	public void aFailedUploadEnablesSaveAgain() {
		typeName("Anabela");
		// After reset the server no longer serves the save, so the upload fails.
		server.reset();
		save.performClick();
		TestDevice.waitFor(() -> screen.getString(R.string.profile_save_changes_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(save.isEnabled());
	}
}
