/*
 * Reads the active network from ConnectivityManager and reports its extra info only when that
 * network is mobile, so any other connection, or none at all, gives callers null.
 */
package cn.obvanex.m.zhangxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which carrier access point the active mobile connection uses, such as "ctwap" or "ctnet".
 */
public class ApnUtil {

	/** The lower-cased APN of the active mobile connection, or null when there is none. */
	public static String getApnType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE
				|| info.getExtraInfo() == null) {
			return null;
		}
		// Lower-casing means an extra info of CTWAP comes back as ctwap, so callers compare
		// against one spelling.
		return info.getExtraInfo().toLowerCase();
	}
}
