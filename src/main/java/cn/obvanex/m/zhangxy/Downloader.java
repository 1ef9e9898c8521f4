/*
 * Asks the user to confirm, then downloads the URL from the launching intent's data into an imusic
 * folder under external storage while showing progress. The dialog's YES button starts a
 * background thread that runs download. That thread writes fileSize and downLoadFileSize and posts
 * number codes through sendMsg, and the handler reads those fields on the main thread to move the
 * bar and show toasts. Whether to use the proxy, the proxy address and the user agent all come
 * from static fields of mBrowser, so that activity's onCreate must run first.
 */
package cn.obvanex.m.zhangxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Downloader extends Activity {
	private static final String TAG = "Downloader";
	private String url;
	private Button btnBack;
	private TextView description;
	private TextView title;

	private ProgressBar myProgressBar;
	/**
	 * Static, so it is shared across instances: download assigns it, and onCreate passes it to
	 * HttpUtils.getFileName for the file label.
	 */
	private static HttpURLConnection urlConnection;
	/**
	 * Length reported by the server, set before message 0 is sent; it is -1 when the server gives
	 * no length.
	 */
	int fileSize;
	/**
	 * Bytes written so far: reset to 0 for each download and raised after each chunk, before
	 * message 1 is sent.
	 */
	int downLoadFileSize;
	final Activity context = this;

	/**
	 * Codes: 0 sets the bar maximum and then shows progress, 1 updates progress, 2 reports
	 * completion and shows the back button, -1 reports a timeout and -2 any other I/O failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					myProgressBar.setMax(fileSize);
					// falls through to show the initial progress
				case 1:
					myProgressBar.setProgress(downLoadFileSize);
					// Skipped when the length is unknown (-1) or zero, which also keeps the
					// division below from dividing by zero.
					if (fileSize > 0) {
						// Multiplying as a long keeps large files from overflowing int: 30,000,000
						// of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
						int result = (int) (downLoadFileSize * 100L / fileSize);
						title.setText("下载进度:" + result + "%");
					}
					break;
				case 2:
					Toast.makeText(Downloader.this, "文件下载完成!",
							Toast.LENGTH_LONG).show();
					btnBack.setVisibility(View.VISIBLE);
					break;
				case -1:
					String timeout = getResources().getString(R.string.timeout);
					Toast.makeText(Downloader.this, timeout,
							Toast.LENGTH_LONG).show();
					break;
				case -2:
					String errorString = getResources().getString(
							R.string.connection_err);
					Toast.makeText(Downloader.this, errorString,
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each message carries only a code, and the progress values travel through the shared fields.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downlowd_bar);
		Intent intent = getIntent();
		url = intent.getDataString();
		myProgressBar = findViewById(R.id.progress_bar);
		title = findViewById(R.id.title);
		btnBack = findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Downloader.this.finish();
			}
		});
		new AlertDialog.Builder(this)
				.setTitle("歌曲下载")
				.setMessage(getResources().getString(R.string.dl_msg))
				.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Downloader.this.finish();
							}
						})
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new Thread() {
									@Override
									public void run() {
										Downloader.this.download(url);
									}
								}.start();
							}
						}).show();
		description = findViewById(R.id.description);
		description.setText("文件:" + HttpUtils.getFileName(urlConnection, url));

	}

	/**
	 * Opens a GET connection, through the HTTP proxy when the APN contains "ctwap" and directly
	 * otherwise, then streams the body to the store folder in chunks of up to 1024 bytes. A
	 * timeout posts -1 and any other I/O failure posts -2, and both also finish the activity.
	 */
	protected void download(String url) {
		FileOutputStream fileOutput = null;
		try {
			URL Url = new URL(url);
			if (mBrowser.APN != null && mBrowser.APN.contains("ctwap")) {
				Log.i(TAG, "use ctwap downloader set proxy now.");
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(mBrowser.PROXY_HOST,mBrowser.PROXY_HOST_PORT));
				urlConnection = (HttpURLConnection) Url.openConnection(proxy);
			}else{
				Log.i(TAG, "use ctnet download direct.");
				urlConnection = (HttpURLConnection) Url.openConnection();
			}
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Accept-Language", "zh-CN");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("User-Agent",
					mBrowser.USER_AGENT);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.connect();
			File SDCardRoot = Environment.getExternalStorageDirectory();

			File storeDir = new File(SDCardRoot.getPath() + "/" + "imusic");
			if (!storeDir.exists()) {
				storeDir.mkdirs();
			}
			String fileName = new File(HttpUtils.getFileName(
					urlConnection, url)).getName();
			File file = new File(storeDir, fileName);
			// Rejects names such as "..": new File(storeDir, "..") has the storage root as its
			// canonical parent, which differs from storeDir, so an IOException is thrown and
			// message -2 follows.
			File parentDir = file.getCanonicalFile().getParentFile();
			if (parentDir == null
					|| !parentDir.equals(storeDir.getCanonicalFile())) {
				throw new IOException("Invalid file name: " + fileName);
			}
			// The response is asked for first, so a failed request leaves any earlier file as it was.
			InputStream inputStream = urlConnection.getInputStream();
			fileOutput = new FileOutputStream(file);
			fileSize = urlConnection.getContentLength();
			downLoadFileSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			sendMsg(0);
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downLoadFileSize += bufferLength;
				sendMsg(1);
			}
			sendMsg(2);
			fileOutput.close();
			urlConnection.disconnect();
		} catch (SocketTimeoutException e) {
			sendMsg(-1);
			Downloader.this.finish();
		} catch (IOException e) {
			sendMsg(-2);
			Downloader.this.finish();
		} finally {
			// Also reached after an error, so the file and the connection are released then too.
			try {
				if (fileOutput != null) fileOutput.close();
			} catch (IOException e) {
			}
			if (urlConnection != null) urlConnection.disconnect();
		}
	}
}
