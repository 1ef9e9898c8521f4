/*
 * Overrides two WebViewClient callbacks. The auth callback looks credentials up by host alone,
 * ignoring the realm the server sends, and passes the request to the default handling when nothing
 * is stored.
 */
package cn.obvanex.m.zhangxy;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps followed links in the same WebView and answers a login request with the credentials that
 * mBrowser stored in the WebView for that host.
 */
public class MyWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// Returning true after loadUrl keeps the WebView from also loading the link on its own.
		return true;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
			String realm) {
		// mBrowser stores the proxy credentials with an empty realm.
		String[] credentials = view.getHttpAuthUsernamePassword(host, "");
		if (credentials != null) {
			handler.proceed(credentials[0], credentials[1]);
		} else {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}
}
