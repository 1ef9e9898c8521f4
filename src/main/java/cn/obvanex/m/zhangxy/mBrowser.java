/*
 * Hosts the main WebView browser: on creation it installs a launcher shortcut once, detects the
 * APN type, sets proxy credentials on ctwap and loads the start page with a tagged user agent.
 * Audio downloads the WebView reports are handed to Downloader through an intent whose data is the
 * URL. APN and USER_AGENT are static fields set here, and Downloader reads them along with the
 * proxy host and port, so this onCreate must run before any download. The options menu and the
 * back key drive history navigation, reload, stop, home and a confirmed exit.
 */
package cn.obvanex.m.zhangxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class mBrowser extends Activity {
	private static final String TAG = "mBrowser";
	
	/**
	 * Result of ApnUtil.getApnType and possibly null; the "ctwap" checks here and in Downloader
	 * decide whether traffic uses the proxy.
	 */
	public static String APN;
	/**
	 * Used both for the WebView proxy credentials and as the Downloader's HTTP proxy; the system
	 * properties mbrowser.proxy.host and mbrowser.proxy.port point it elsewhere.
	 */
	public static final String PROXY_HOST = System.getProperty("mbrowser.proxy.host", "10.0.0.200");
	/**
	 * Integer.getInteger falls back to 80 when the property is missing or is not a number.
	 */
	public static final int PROXY_HOST_PORT = Integer.getInteger("mbrowser.proxy.port", 80);
	private static final String TEST_UA = "Mozilla/5.0 (XT800/TITA_M2_15.08.0;U;Android/2.0.1;480*854;CTC/2.0) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile/5G77 Safari/525.20.1 (App:mBrowser/0.9)";
	/**
	 * The WebView's default string with the app tag appended; Downloader also sends it as its
	 * User-Agent header.
	 */
	public static String USER_AGENT;
	private static String START_URL;
	private static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

	public static WebView myWebView;
	final Activity context = this;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		// Runs before the WebView is set up, and only broadcasts on the first launch.
		createShortCut();
		myWebView = findViewById(R.id.web_view);
		APN = ApnUtil.getApnType(context);
		Log.i(TAG,"APN:"+APN);
		WebView.enablePlatformNotifications();
		if (APN != null && APN.contains("ctwap")) {//set proxy credentials for ctwap
			Log.i(TAG,"Use ctwap,set proxy now.");
			SharedPreferences credentials = getSharedPreferences("credentials",MODE_PRIVATE);
			// Credentials come from the private "credentials" preferences, and empty strings are
			// used when none are stored.
			myWebView.setHttpAuthUsernamePassword(PROXY_HOST, "", credentials.getString("username", ""),credentials.getString("password", ""));
		}
		
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setLightTouchEnabled(true);
		myWebView.getSettings().setAllowFileAccess(true);
		myWebView.getSettings().setSupportZoom(true);
		USER_AGENT = myWebView.getSettings().getUserAgentString()+" (App:mBrowser/0.9)";
		myWebView.getSettings().setUserAgentString(USER_AGENT);
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Chrome progress runs from 0 to 100 while window progress runs from 0 to 10000,
				// so 45 becomes 4500, just under half the bar.
				context.setProgress(progress * 100);
			}
		});

		myWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url,String userAgent,String contentDisposition,String mimeType,long size) {
				// Only MIME types containing "audio", such as audio/mpeg, start Downloader; all
				// other downloads are ignored.
				if (mimeType != null && mimeType.indexOf("audio") > -1) {
					Intent downIntent = new Intent(mBrowser.this,Downloader.class);
					downIntent.setDataAndType(Uri.parse(url), mimeType);
					try {
						mBrowser.this.startActivity(downIntent);
					} catch (ActivityNotFoundException ex) {
						Log.w(TAG,"Couldn't find activity to view mimetype: "+ mimeType);
					}

				}
			}

		});

		// Kept in a field so gotoHome can load the same page again.
		START_URL = getResources().getString(R.string.startup_url);
		myWebView.loadUrl(START_URL);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.btm_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.back:
			gotoBack();
			break;
		case R.id.home:
			gotoHome();
			break;
		case R.id.stop:
			doStop();
			break;
		case R.id.refresh:
			doRefresh();
			break;
		case R.id.forward:
			gotoForward();
			break;
		case R.id.exit:
			gotoExit();
			break;
		default:
			break;
		}
		// Every item still goes through the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both arrows start disabled each time the menu is shown, and each is enabled again only
		// when the WebView has history in that direction.
		menu.findItem(R.id.back).setEnabled(false);
		menu.findItem(R.id.forward).setEnabled(false);
		if (myWebView.canGoBack())
			menu.findItem(R.id.back).setEnabled(true);
		if (myWebView.canGoForward())
			menu.findItem(R.id.forward).setEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; with no history left, the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
			gotoBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void gotoHome() {
		myWebView.loadUrl(START_URL);
		myWebView.requestFocus();
	}

	private void doRefresh() {
		myWebView.reload();
	}

	private void doStop() {
		myWebView.stopLoading();
	}

	private void gotoForward() {
		myWebView.goForward();
	}

	private void gotoBack() {
		myWebView.goBack();
	}

	private void gotoExit() {
		new AlertDialog.Builder(this)
				.setTitle("退出")
				.setMessage(getResources().getString(R.string.exit_msg))
				.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							// NO only closes the dialog.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mBrowser.this.finish();
							}
						}).show();
	}

	/**
	 * Uses a preference file named after the app, keyed by the app name, as a flag so the
	 * install-shortcut broadcast is sent only once. The duplicate extra set to false tells the
	 * launcher not to add a second copy, and the shortcut starts this activity with ACTION_MAIN.
	 */
	public void createShortCut() {
		String appName = getString(R.string.app_name);
		SharedPreferences settings = getSharedPreferences(appName, MODE_PRIVATE);
		final boolean existsShortcut = settings.getBoolean(appName, false);
		if (!existsShortcut) {
			Intent thisIntent = new Intent(Intent.ACTION_MAIN);
			thisIntent.setClass(this, mBrowser.class);

			Intent addShortcut = new Intent(ACTION_ADD_SHORTCUT);
			addShortcut.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);

			// add Icon
			addShortcut
					.putExtra(
							Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(this,
									R.drawable.icon));
			// add Name
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			// add Intent
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, thisIntent);
			// add to broadcast
			sendBroadcast(addShortcut);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(appName, true);
			// commit writes synchronously, so the flag is stored before onCreate goes on.
			editor.commit();
		}
	}

}
