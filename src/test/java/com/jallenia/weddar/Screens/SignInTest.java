/*
 * Drives the sign-in and account-linking screens through Robolectric's WebView shadow against
 * WeddarServer, which connect() starts and clears before each test so every test sees fresh server
 * data. browse() plays the browser: it records the load, fires the WebViewClient's onPageFinished,
 * drains the main looper, and then feeds the page's HTML, fetched from the server, into the
 * screen's WEDDARHTML JavaScript interface. The tests then read what the screen stored in
 * Preferences, which server user the stored token belongs to, and which activity the screen
 * started next.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.TestDevice;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.WeddarTestRunner;
import com.jallenia.weddar.server.WeddarServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(WeddarTestRunner.class)
public class SignInTest {

	/**
	 * Set anew by connect() before every test; the tests look up the token the screen stored in
	 * this server.
	 */
	private WeddarServer server;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void connect() {
		server = TestDevice.connect();
	}

	/** The browser's part: it arrives at the address, the page loads, and the page's HTML is handed over. */
	private static void browse(Activity screen, String url, boolean handOver) throws Exception {
		WebView browser = (WebView) screen.findViewById(R.id.wb_mainWebsite);
		browser.loadUrl(url);
		// Called by hand because the shadow WebView loads nothing; the screen answers it by
		// loading its javascript: hand-over URL, which the handOver check expects.
		shadowOf(browser).getWebViewClient().onPageFinished(browser, url);
		// Runs any work the screen posted from onPageFinished before the last loaded URL is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		if (handOver) {
			assertTrue(shadowOf(browser).getLastLoadedUrl().startsWith("javascript:window.WEDDARHTML.getHTML("));
		}
		// The shadow returns the registered interface as a plain Object, so getHTML(String) is
		// found and called by reflection with the fetched page.
		Object page = shadowOf(browser).getJavascriptInterface("WEDDARHTML");
		page.getClass().getMethod("getHTML", String.class).invoke(page, TestDevice.fetch(url));
	}

	@Test
	public void signInStoresTheTokensAndTheAccountKindFromTheUrl() throws Exception {
		// Index i picks the path and the expected account kind: 0 a Weddar account, 1 Twitter, 2
		// Facebook, matched by the three flag checks below.
		String[] ways = {"weddar/login", "twitter/callback", "facebook/callback"};
		for (int i = 0; i < ways.length; i++) {
			// Cleared each round so flags left by the previous path can't make the false checks
			// pass.
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
			// On creation LoginRemote loads the auth root URL, checked next.
			LoginRemote login = Robolectric.setupActivity(LoginRemote.class);
			assertEquals("https://login-service.example/auth/",
					shadowOf((WebView) login.findViewById(R.id.wb_mainWebsite)).getLastLoadedUrl());

			// The name parameter differs per round, e.g. Ana1 for Twitter, so a user left from an
			// earlier round can't satisfy the name check.
			browse(login, "https://login-service.example/auth/" + ways[i] + "?name=Ana" + i, true);

			// Looks the user up by the token the screen stored, so a missing or wrong token fails
			// here.
			WeddarServer.User ana = server.user(Preferences.getUserToken(ctx));
			assertEquals("Ana" + i, ana.name);
			assertEquals(ana.secret, Preferences.getSecretToken(ctx));
			assertEquals(i == 0, Preferences.getIsLoogedInWeddarAccount(ctx));
			assertEquals(i == 1, Preferences.getIsLoogedInTwitter(ctx));
			assertEquals(i == 2, Preferences.getIsLoogedInFacebook(ctx));
			assertEquals(MainTabbedScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aPageWithoutTheFieldsStoresNothingAndALoadErrorReopensLogin() throws Exception {
		LoginRemote login = Robolectric.setupActivity(LoginRemote.class);
		// The login page carries none of the fields the screen reads, so nothing may be stored and
		// no screen started.
		browse(login, "https://login-service.example/auth/weddar/login", true);
		assertFalse(Preferences.getIsLoggedIn(ctx));
		assertNull(shadowOf(login).getNextStartedActivity());

		WebView browser = (WebView) login.findViewById(R.id.wb_mainWebsite);
		// A load error must make the screen show the no-connection toast and start LoginScreen;
		// idling lets posted work run before the checks.
		shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "host lookup", "https://login-service.example/auth/");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theShareCheckboxLinksTheAccountAndTurnsSharingOn() throws Exception {
		// Ana is signed in on the device and the server, giving linking a current user token.
		WeddarServer.User ana = TestDevice.signIn(server, "Ana");
		// The Twitter share preference carries the MultiAccountLogin intent the settings screen
		// would start.
		Intent link = Robolectric.setupActivity(com.jallenia.weddar.Utils.Preferences.class)
				.findPreference("prefShareToTwitter").getIntent();
		// Turned off first so the true read later proves that linking turned it on.
		Preferences.setShareToTwitter(ctx, false);

		MultiAccountLogin linking = Robolectric.buildActivity(MultiAccountLogin.class, link).setup().get();
		String start = shadowOf((WebView) linking.findViewById(R.id.wb_mainWebsite)).getLastLoadedUrl();
		// The start URL carries the stored user token as current_user_token, which is how the
		// server ties the Twitter link to Ana.
		assertEquals("https://login-service.example/auth/twitter/login?current_user_token=" + ana.token, start);
		// The stand-in's login page redirects the browser to the callback.
		browse(linking, start.replace("twitter/login", "twitter/callback"), true);

		assertTrue(Preferences.getShareToTwitter(ctx));
		assertTrue(server.user(ana.token).providers.contains("twitter"));
		// A finished link closes the screen rather than starting another.
		assertTrue(linking.isFinishing());

		// With the Twitter flag already set, a new MultiAccountLogin finishes as soon as it is set
		// up.
		Preferences.setIsLoogedInTwitter(ctx, true);
		assertTrue(Robolectric.buildActivity(MultiAccountLogin.class, link).setup().get().isFinishing());
	}

	@Test
	public void aPagesAlertIsAnsweredAndItsLocationRequestRefused() {
		TestDevice.signIn(server, "Ana");
		MultiAccountLogin linking = Robolectric.buildActivity(MultiAccountLogin.class,
				new Intent().putExtra("EXTRA_LOGIN_ACCOUNT_TYPE", "facebook")).setup().get();
		WebView browser = (WebView) linking.findViewById(R.id.wb_mainWebsite);
		WebChromeClient chrome = shadowOf(browser).getWebChromeClient();

		boolean[] answered = {false};
		// The JsResult is built through ReflectionHelpers with a receiver that sets answered[0];
		// confirming or cancelling the alert both reach the receiver.
		JsResult alert = ReflectionHelpers.callConstructor(JsResult.class,
				ClassParameter.from(JsResult.ResultReceiver.class, (JsResult.ResultReceiver) result -> answered[0] = true));
		// true means the client handled the alert itself rather than leaving it to the WebView.
		assertTrue(chrome.onJsAlert(browser, browser.getUrl(), "Signed in", alert));
		assertTrue(answered[0]);

		// Starts as null, so a callback that is never invoked fails the check instead of reading
		// as a refusal.
		Boolean[] allowed = {null};
		chrome.onGeolocationPermissionsShowPrompt("https://login-service.example", (origin, allow, retain) -> allowed[0] = allow);
		assertEquals(Boolean.FALSE, allowed[0]);
	}
}
