/*
 * Checks the screens that need no server: EntryPoint's routing by the stored sign-in flag,
 * LoginScreen's menu rows and back key, the bundled About and Help pages, and LoadWebpage's given
 * URL or fallback page. nextScreen() turns the next activity an activity started into its Class so
 * it can be compared with the expected screen, and pressBack() feeds a back key-down straight to
 * onKeyDown.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.WeddarTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(WeddarTestRunner.class)
public class StartScreensTest {

	private static Class<?> nextScreen(Activity activity) throws ClassNotFoundException {
		// If the activity started nothing, getComponent() is called on null and the
		// NullPointerException fails the test.
		return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void pressBack(Activity activity) {
		// Only the key-down is sent, so the screens must act in onKeyDown, not on key-up or
		// onBackPressed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void entryPointRoutesByTheStoredSignIn() throws Exception {
		// Nothing is stored yet, so EntryPoint must send the user to LoginScreen.
		assertEquals(LoginScreen.class, nextScreen(Robolectric.setupActivity(EntryPoint.class)));

		Preferences.setIsLoggedIn(RuntimeEnvironment.getApplication(), true);
		assertEquals(MainTabbedScreen.class, nextScreen(Robolectric.setupActivity(EntryPoint.class)));
	}

	@Test
	public void loginScreenRowsOpenTheirScreensAndBackSendsTheTaskBack() throws Exception {
		LoginScreen login = Robolectric.setupActivity(LoginScreen.class);
		assertEquals("Weddar - 1.0", login.getTitle().toString());
		TextView title = (TextView) login.findViewById(R.id.iv_ls_title);
		// The shadow keeps the font description the title's typeface was made from, which must
		// name the bundled galaxiecassiopeiabasicbold font.
		assertTrue(shadowOf(title.getTypeface()).getFontDescription().getFamilyName().contains("galaxiecassiopeiabasicbold"));

		ListView rows = (ListView) login.findViewById(R.id.lv_ls_buttons);
		Class<?>[] screens = {LoginRemote.class, AboutScreen.class, HelpScreen.class};
		String[] words = {"Login", "About", "Help"};
		for (int i = 0; i < screens.length; i++) {
			// Each row is built fresh with a null convertView, so its label can be read without
			// laying out the list.
			TextView row = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_simple_btn_text);
			assertEquals(words[i], row.getText().toString());
			// i goes in as both position and id, so whichever one the screen reads picks the same
			// row.
			login.onItemClick(rows, null, i, i);
			assertEquals(screens[i], nextScreen(login));
		}

		pressBack(login);
		// Back on LoginScreen sends the task behind rather than closing the screen.
		assertTrue(shadowOf(login).isTaskMovedToBack());
	}

	@Test
	public void aboutAndHelpLoadTheirBundledPagesAndBackOpensLogin() throws Exception {
		Activity[] pages = {Robolectric.setupActivity(AboutScreen.class), Robolectric.setupActivity(HelpScreen.class)};
		int[] assets = {R.string.about_asset, R.string.help_asset};
		for (int i = 0; i < pages.length; i++) {
			String asset = pages[i].getString(assets[i]);
			// Opening the asset fails the test if the file the string names is not bundled.
			pages[i].getAssets().open(asset).close();
			WebView page = (WebView) pages[i].findViewById(R.id.wb_mainWebsite);
			assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());

			pressBack(pages[i]);
			// Back from About or Help must start LoginScreen.
			assertEquals(LoginScreen.class, nextScreen(pages[i]));
		}
	}

	@Test
	public void loadWebpageLoadsTheGivenUrlElseTheNetworkErrorPage() throws Exception {
		Intent withUrl = new Intent(RuntimeEnvironment.getApplication(), LoadWebpage.class)
				.putExtra("EXTRA_URL_TO_LOAD", "http://api.example/leaderboard");
		LoadWebpage given = Robolectric.buildActivity(LoadWebpage.class, withUrl).setup().get();
		assertEquals("http://api.example/leaderboard", shadowOf((WebView) given.findViewById(R.id.wb_mainWebsite)).getLastLoadedUrl());

		// Without the EXTRA_URL_TO_LOAD extra the screen loads the bundled network error page,
		// which must exist as an asset.
		LoadWebpage fallback = Robolectric.setupActivity(LoadWebpage.class);
		assertEquals("file:///android_asset/network_error.html",
				shadowOf((WebView) fallback.findViewById(R.id.wb_mainWebsite)).getLastLoadedUrl());
		fallback.getAssets().open("network_error.html").close();
	}
}
