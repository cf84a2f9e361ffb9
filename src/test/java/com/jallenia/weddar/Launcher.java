/*
 * Runs as a JUnit test under the app's Robolectric runner with native graphics, so layouts are
 * measured and drawn to real pixels.
 */
package com.jallenia.weddar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallenia.weddar.Screens.EntryPoint;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the device's part and no more. It starts the server stand-in, opens EntryPoint
 * as the launcher icon would, follows the screen that opens and prints its class, title and
 * texts, and draws it to target/screen.png. Run it with the README's start command.
 */
@RunWith(WeddarTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Must run first so that the screens' network calls reach the test server.
		TestDevice.connect();
		Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity entry = Robolectric.buildActivity(EntryPoint.class, icon).setup().get();
		// Robolectric only records the intent that EntryPoint starts; it does not run it. Building
		// that intent's class by name, with the same intent, opens the screen with its extras.
		Intent next = shadowOf(entry).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Runs the main looper's pending tasks, such as posted view updates, before anything is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("Title: " + screen.getTitle());
		printTexts(screen.getWindow().getDecorView());

		View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the picture covers exactly what
		// setup measured.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	private static void printTexts(View view) {
		// Only shown TextViews with non-empty text are printed, in depth-first view order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
