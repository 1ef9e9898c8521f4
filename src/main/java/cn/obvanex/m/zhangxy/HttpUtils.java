/*
 * Chooses a download's file name, preferring the server's header over the URL, so a download
 * addressed by a query still gets the name the server intends.
 */
package cn.obvanex.m.zhangxy;

import java.net.HttpURLConnection;

/**
 * Names a downloaded file.
 */
public class HttpUtils {

	/**
	 * The file name that the server gives in Content-Disposition, else the last path segment of
	 * the URL without its query. A connection to another URL is not asked.
	 */
	public static String getFileName(HttpURLConnection connection, String url) {
		if (connection != null && connection.getURL().toString().equals(url)) {
			String disposition = connection.getHeaderField("Content-Disposition");
			int start = disposition == null ? -1 : disposition.indexOf("filename=");
			if (start > -1) {
				// Skips the nine characters of filename=, cuts at the next semicolon and drops
				// quotes: attachment; filename="tune.mp3" yields tune.mp3.
				return disposition.substring(start + 9).split(";")[0].replace("\"", "").trim();
			}
		}
		String path = url.split("[?#]")[0];
		// For /music/song.mp3?id=1 this gives song.mp3; a path ending in a slash gives an empty
		// name.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
