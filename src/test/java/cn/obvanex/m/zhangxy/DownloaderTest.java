/*
 * Drives the Downloader activity under Robolectric against a local HttpServer. Each test starts it
 * with an audio/mpeg intent and answers its confirmation dialog. It then idles the main looper
 * until a toast reports the outcome, and checks the file saved under imusic in external storage.
 * The static mBrowser.APN is reset before each test, so only the proxy test routes through
 * PROXY_HOST.
 */
package cn.obvanex.m.zhangxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * The non-zero last byte set in setUp makes a file that is cut short differ from SONG.
	 */
	private static final byte[] SONG = new byte[3000];
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// APN is static and outlives an activity, so a ctwap value set by an earlier test could
		// otherwise carry over.
		mBrowser.APN = null;
		SONG[2999] = 7;
		// Serves SONG; a query becomes the Content-Disposition file name, missing.mp3 is a 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/missing.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				if (exchange.getRequestURI().getQuery() != null) {
					exchange.getResponseHeaders().add("Content-Disposition",
							"attachment; filename=\"" + exchange.getRequestURI().getQuery() + "\"");
				}
				// Declaring the exact length sends the body with a Content-Length header rather
				// than chunked.
				exchange.sendResponseHeaders(200, SONG.length);
				exchange.getResponseBody().write(SONG);
			}
			// Closing the exchange ends the response, so the client is not left waiting for more
			// data.
			exchange.close();
		});
		server.start();
		// Port 0 in create lets the system choose a free port, read back here to build URLs.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Downloader start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Downloader.class);
		intent.setDataAndType(Uri.parse(url), "audio/mpeg");
		// setup() runs the activity through create, start and resume, so tests can fetch its
		// dialog right after this returns.
		return Robolectric.buildActivity(Downloader.class, intent).setup().get();
	}

	/** Presses YES and waits, at most the given seconds, for the toast that ends the download. */
	private String yes(int seconds) throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls every 50 ms, so seconds * 20 bounds the wait, and yes(10) tries at most 200 times.
		// Idling the main looper lets work posted to the main thread, such as the toast, run.
		for (int i = 0; i < seconds * 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Null when no toast appeared in time, which the caller's assertEquals then reports.
		return ShadowToast.getTextOfLatestToast();
	}

	private File stored(String name) {
		return new File(Environment.getExternalStorageDirectory(), "imusic/" + name);
	}

	@Test
	public void screenNamesFileAndNoCloses() {
		Downloader activity = start(base + "/music/song.mp3?id=1");
		// The server would send id=1 as its file name, yet the screen shows song.mp3, so the name
		// shown before YES comes from the URL alone.
		assertEquals("文件:song.mp3", ((TextView) activity.findViewById(R.id.description)).getText().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dl_msg), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertFalse(stored("song.mp3").exists());
	}

	@Test
	public void yesSavesSongUnderServersName() throws Exception {
		// The query makes the server name the file tune.mp3, which must win over get.mp3 in the
		// URL.
		Downloader activity = start(base + "/get.mp3?tune.mp3");
		assertEquals("文件下载完成!", yes(10));
		assertArrayEquals(SONG, Files.readAllBytes(stored("tune.mp3").toPath()));
		assertEquals("下载进度:100%", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		View back = activity.findViewById(R.id.back);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void timeoutToastsAndCloses() throws Exception {
		// A backlog of 1 and no accept: the connection is queued but never answered, so the
		// request hangs until Downloader gives up, and yes(40) allows up to 40 seconds.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Downloader activity = start("http://127.0.0.1:" + silent.getLocalPort() + "/song.mp3");
			assertEquals(activity.getString(R.string.timeout), yes(40));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void otherErrorsToastConnectionErrorAndClose() throws Exception {
		int closedPort;
		// Binding and then closing leaves a port that refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		for (String url : new String[] { "http://127.0.0.1:" + closedPort + "/song.mp3",
				base + "/missing.mp3", base + "/get.mp3?.." }) {
			// Clears the previous URL's toast; otherwise yes would return it at once.
			ShadowToast.reset();
			Downloader activity = start(url);
			assertEquals(url, activity.getString(R.string.connection_err), yes(10));
			assertTrue(url, activity.isFinishing());
		}
		assertFalse(stored("missing.mp3").exists());
	}

	@Test
	public void ctwapDownloadGoesThroughProxy() throws Exception {
		// The APN is set before mBrowser starts, so it reads ctwap and stores the proxy login.
		MBrowserTest.connect("ctwap");
		Robolectric.setupActivity(mBrowser.class);

		List<String> proxied = new ArrayList<>();
		// Binds at mBrowser's proxy address, so every request sent through the proxy is recorded.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(mBrowser.PROXY_HOST, mBrowser.PROXY_HOST_PORT), 0);
		proxy.createContext("/", exchange -> {
			proxied.add(exchange.getRequestURI().toString());
			// A proxied request carries the absolute URL, which is fetched again with NO_PROXY so
			// the fake proxy does not call itself.
			byte[] body = new URL(exchange.getRequestURI().toString()).openConnection(Proxy.NO_PROXY)
					.getInputStream().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		try {
			start(base + "/song.mp3");
			assertEquals("文件下载完成!", yes(10));
		} finally {
			proxy.stop(0);
		}
		// Exactly one request, carrying the full URL, went through the proxy.
		assertEquals(List.of(base + "/song.mp3"), proxied);
		assertArrayEquals(SONG, Files.readAllBytes(stored("song.mp3").toPath()));
	}
}
