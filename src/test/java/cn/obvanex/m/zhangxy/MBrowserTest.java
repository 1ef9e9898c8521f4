/*
 * Checks the mBrowser activity under Robolectric, with RecordingWebView installed for every
 * WebView so stored logins and stop calls can be inspected. Each test starts a fresh activity with
 * setupActivity. It then drives the WebView's clients, the menu, key events and the download
 * listener directly, and asserts on the shadow's recorded loads, history calls and started
 * intents. The static mBrowser.APN is cleared first, and connect lets a test fake a mobile APN
 * before starting.
 */
package cn.obvanex.m.zhangxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MBrowserTest.RecordingWebView.class)
public class MBrowserTest {

	/** Robolectric's WebView keeps no login and no stop: this one records what it is given. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Keyed by host + "/" + realm, so a lookup finds a login only under the realm it was
		 * stored with; MyWebViewClient always asks for the empty realm.
		 */
		final Map<String, String[]> logins = new HashMap<>();
		int stops;

		@Implementation
		protected void setHttpAuthUsernamePassword(String host, String realm, String user, String password) {
			logins.put(host + "/" + realm, new String[] { user, password });
		}

		@Implementation
		protected String[] getHttpAuthUsernamePassword(String host, String realm) {
			// Null for an unknown key, which sends MyWebViewClient to the default auth handling.
			return logins.get(host + "/" + realm);
		}

		@Implementation
		protected void stopLoading() {
			stops++;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// APN is static, so a value left by connect in an earlier test would otherwise carry over.
		mBrowser.APN = null;
	}

	/** Makes a mobile connection through the given APN the active one. */
	static void connect(String apn) {
		// A connected TYPE_MOBILE network whose extra info is the APN, the two things ApnUtil
		// checks.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo(apn);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
	}

	private mBrowser start() {
		return Robolectric.setupActivity(mBrowser.class);
	}

	private WebView webView(mBrowser activity) {
		return activity.findViewById(R.id.web_view);
	}

	@Test
	public void startLoadsStartupUrl() {
		WebView webView = webView(start());
		assertEquals("http://m.obvanex.cn/", shadowOf(webView).getLastLoadedUrl());
		// The app tag is appended to the default user agent rather than replacing it.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" (App:mBrowser/0.9)"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().supportZoom());
		assertTrue(webView.getSettings().getAllowFileAccess());
	}

	@Test
	public void shortcutIsRequestedOnFirstStartOnly() {
		start();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("mBrowser", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The extra is read with a default of true, so a missing extra also fails.
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.icon), icon.resourceName);
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(mBrowser.class.getName(), launch.getComponent().getClassName());

		start();
		assertEquals(1, sent.size());
	}

	@Test
	public void ctwapStoresProxyLoginAndAnswersWithIt() {
		// Upper case on purpose: mBrowser.APN must come back lower-cased through ApnUtil.
		connect("CTWAP");
		// Only a user name is saved, and the expected answer shows that a missing password becomes
		// the empty string.
		app.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
				.putString("username", "ctuser").commit();
		WebView webView = webView(start());

		assertEquals("ctwap", mBrowser.APN);
		final List<String> answer = new ArrayList<>();
		// The challenge names PROXY_HOST with realm proxy, yet it is answered from the login
		// stored under the empty realm.
		shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answer.add(username);
				answer.add(password);
			}
		}, mBrowser.PROXY_HOST, "proxy");
		assertEquals(List.of("ctuser", ""), answer);
	}

	@Test
	public void otherConnectionStoresNoLogin() {
		WebView webView = webView(start());
		assertNull(mBrowser.APN);
		// Without a mobile APN no login is stored, so an auth request would fall to the default
		// handling.
		assertTrue(((RecordingWebView) shadowOf(webView)).logins.isEmpty());
	}

	@Test
	public void pageProgressShowsInWindowProgressBar() {
		mBrowser activity = start();
		WebView webView = webView(activity);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 45);
		ProgressBar bar = activity.getWindow().getDecorView().findViewById(
				activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
		// The window progress bar runs to 10000, so page progress 45 shows as 4500, which is 45 ×
		// 100.
		assertEquals(4500, bar.getProgress());
	}

	@Test
	public void followedLinkLoadsInSameWebView() {
		WebView webView = webView(start());
		// True means the client already loaded the link itself.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.obvanex.cn/a"));
		assertEquals("http://m.obvanex.cn/a", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void menuItemsActOnWebView() {
		mBrowser activity = start();
		WebView webView = webView(activity);
		ShadowWebView shadow = shadowOf(webView);
		shadow.pushEntryToHistory("http://a/");
		shadow.pushEntryToHistory("http://b/");
		// Loading b first lets the next assertion show that home replaced it.
		webView.loadUrl("http://b/");

		shadowOf(activity).clickMenuItem(R.id.home);
		assertEquals("http://m.obvanex.cn/", shadow.getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.back);
		shadowOf(activity).clickMenuItem(R.id.forward);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Each of these four items must map to exactly one WebView call, counted below.
		shadowOf(activity).clickMenuItem(R.id.stop);
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());
		assertEquals(1, ((RecordingWebView) shadow).stops);
	}

	@Test
	public void backAndForwardEnabledOnlyByHistory() {
		mBrowser activity = start();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Six items, the ones the other tests click.
		assertEquals(6, menu.size());
		activity.onPrepareOptionsMenu(menu);
		// A fresh WebView has no history, so neither direction is enabled.
		assertFalse(menu.findItem(R.id.back).isEnabled());
		assertFalse(menu.findItem(R.id.forward).isEnabled());

		ShadowWebView shadow = shadowOf(webView(activity));
		shadow.pushEntryToHistory("http://a/");
		shadow.pushEntryToHistory("http://b/");
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.back).isEnabled());
		assertFalse(menu.findItem(R.id.forward).isEnabled());
		// goBack moves the shadow's current entry to a, so only forward remains possible.
		webView(activity).goBack();
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.back).isEnabled());
		assertTrue(menu.findItem(R.id.forward).isEnabled());
	}

	@Test
	public void exitAsksFirst() {
		mBrowser activity = start();
		shadowOf(activity).clickMenuItem(R.id.exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_msg), shadowOf(dialog).getMessage());
		// Idling the looper runs the dialog's posted click before finishing is checked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private void pressBack(mBrowser activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyWalksHistoryThenCloses() {
		mBrowser activity = start();
		ShadowWebView shadow = shadowOf(webView(activity));
		shadow.pushEntryToHistory("http://a/");
		shadow.pushEntryToHistory("http://b/");
		pressBack(activity);
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// Now a is current with nothing before it, so this press finishes the activity instead of
		// calling goBack again.
		pressBack(activity);
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void audioDownloadStartsDownloaderOthersAreIgnored() {
		mBrowser activity = start();
		DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();
		// text/html is not audio, so no activity is started.
		listener.onDownloadStart("http://m.obvanex.cn/a.html", "ua", null, "text/html", 10);
		assertNull(shadowOf(activity).getNextStartedActivity());

		listener.onDownloadStart("http://m.obvanex.cn/song.mp3", "ua", null, "audio/mpeg", 10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Downloader.class.getName(), started.getComponent().getClassName());
		// The URL and mime type pass through unchanged as the intent's data and type, the same way
		// DownloaderTest builds its intents.
		assertEquals("http://m.obvanex.cn/song.mp3", started.getDataString());
		assertEquals("audio/mpeg", started.getType());
	}
}
