package com.braroto.app.zhima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braroto.app.zhima.path.LocalPath;
import com.braroto.app.zhima.path.RemotePath;
import com.braroto.app.zhima.wxapi.WXEntryActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final ActivityController<MainActivity> controller = Robolectric
			.buildActivity(MainActivity.class);

	/**
	 * ask() sets this field the first time it runs, so await() can only follow an ask().
	 */
	private MainActivity started;

	/**
	 * The same folder that localFile resolves against for this package.
	 */
	private final File dataDir = new File(LocalPath.getDataSaveDir("com.braroto.app.zhima"));

	private HttpServer server;

	private final CountDownLatch release = new CountDownLatch(1);

	private static WebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}

	/** Hands url to the WebView's client as a page would, and returns what the WebView loaded last. */
	private String ask(String url) {
		if (started == null) {
			// setup() runs through resume, so before any answer the last loaded URL is
			// javascript:resumeOnFront(). Tests that expect no answer check for exactly that URL.
			started = controller.setup().get();
		}
		WebView webView = webView(started);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		// Runs whatever the bridge posted to the main thread before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void startsOnTheHomePageWithJavaScriptAndLeavesHttpToTheWebView() {
		WebView webView = webView(controller.create().get());
		assertEquals(RemotePath.getHomePageUrl(), shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://127.0.0.1/next.html"));
	}

	@Test
	public void tellsThePageOfBackgroundAndForeground() {
		WebView webView = webView(controller.setup().get());
		assertEquals("javascript:resumeOnFront()", shadowOf(webView).getLastLoadedUrl());
		controller.pause();
		assertEquals("javascript:pauseOnBackground()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void answersSystemInfo() {
		// '15' and '160' are the release string and density the Robolectric environment reports.
		assertEquals("javascript:show('Android','15','160')", ask("zhima://systeminfo?callBack=show"));
	}

	@Test
	public void answersNoBadCallbackNameAndEscapesQuotes() {
		// A callBack that isn't a plain name gets no answer. In the stored value it's\, the quote
		// and the backslash come back escaped as \' and \\, written doubled here in Java source.
		assertEquals("javascript:resumeOnFront()", ask("zhima://systeminfo?callBack=alert(1)"));
		assertEquals("javascript:s('k','it\\'s\\\\')",
				ask("zhima://nativestorage?callBack=s&key=k&value=it's\\"));
	}

	@Test
	public void answersAppId() {
		assertEquals("javascript:a('com.braroto.app.zhima')", ask("zhima://appid?callBack=a"));
	}

	@Test
	public void storesAndReadsNativeStorage() {
		assertEquals("javascript:s('k','v')", ask("zhima://nativestorage?callBack=s&key=k&value=v"));
		// An empty value only reads, so k still holds v, and an unknown key gives ''.
		assertEquals("javascript:s('k','v')", ask("zhima://nativestorage?callBack=s&key=k&value="));
		assertEquals("javascript:s('none','')", ask("zhima://nativestorage?callBack=s&key=none&value="));
	}

	@Test
	public void answersUserNameFromNativeStorage() {
		assertEquals("javascript:u('')", ask("zhima://username?callBack=u"));
		// Writing key "username" through native storage is what userName reads back.
		ask("zhima://nativestorage?callBack=s&key=username&value=ann");
		assertEquals("javascript:u('ann')", ask("zhima://username?callBack=u"));
	}

	@Test
	public void answersModuleUrl() {
		assertEquals("javascript:m('" + RemotePath.getRemoteRoot() + "/news')",
				ask("zhima://moduleurl?callBack=m&moduleName=news"));
	}

	@Test
	public void answersNetworkType() {
		ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(ConnectivityManager.class));
		// Case i=0 makes a network that isn't connected (last argument i > 0 is false), i=1 a WiFi
		// network, i=2 a mobile network whose "CMWAP" extra matches in any case, and i=3 a mobile
		// "cmnet" network that falls to the default.
		String[] expected = { "NONE", "WIFI", "CMWAP", "CMNET" };
		for (int i = 0; i < expected.length; i++) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, i == 1
					? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, i > 0);
			shadowOf(info).setExtraInfo(i == 2 ? "CMWAP" : "cmnet");
			connectivity.setActiveNetworkInfo(info);
			assertEquals("javascript:n('" + expected[i] + "')", ask("zhima://checknetworktype?callBack=n"));
		}
	}

	/** Runs what the download thread posted to the main thread until the page gets answer. */
	private void await(String answer) throws InterruptedException {
		WebView webView = webView(started);
		// Polls at most 500 times at 20 ms each, roughly ten seconds, for the download thread's
		// answer.
		for (int i = 0; i < 500 && !answer.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(answer, shadowOf(webView).getLastLoadedUrl());
	}

	/** Serves five bytes at /file, and at /hold five, then five more once released; else 404. */
	private String serve() throws IOException {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (!path.equals("/file") && !path.equals("/hold")) {
				// A 404 makes the connection's getInputStream throw, which the download turns into
				// error.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// /hold declares 10 bytes but sends only 5 until release fires, so the client's
				// read blocks partway through the body.
				exchange.sendResponseHeaders(200, path.equals("/file") ? 5 : 10);
				exchange.getResponseBody().write("hello".getBytes());
				exchange.getResponseBody().flush();
			}
			if (path.equals("/hold")) {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.getResponseBody().write("world".getBytes());
			}
			exchange.close();
		});
		server.start();
		// Storage counts as mounted only after serve(), which answersDownloadErrors uses to get
		// sdcardError first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Releasing first lets a handler stalled on /hold finish, so the server can stop.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void downloadsIntoTheDataFolder() throws Exception {
		ask("zhima://downloadfile?callBack=d&savePath=m/a.zip&url=" + serve() + "/file");
		// Total and finished are both the 5 bytes of "hello".
		await("javascript:d('success','5','5')");
		assertEquals("hello", new String(Files.readAllBytes(new File(dataDir, "m/a.zip").toPath())));
	}

	@Test
	public void answersDownloadErrors() throws Exception {
		// serve() hasn't run yet, so storage is still unmounted.
		assertEquals("javascript:d('sdcardError','0','0')",
				ask("zhima://downloadfile?callBack=d&savePath=a&url=http://127.0.0.1/"));
		ask("zhima://downloadfile?callBack=d&savePath=a&url=" + serve() + "/missing");
		await("javascript:d('error','0','0')");
		// After a failure neither the temporary file nor the target is left behind.
		assertFalse(new File(LocalPath.getDownloadTemp()).exists());
		assertFalse(new File(dataDir, "a").exists());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		ask("zhima://downloadfile?callBack=d&savePath=a&url=" + serve() + "/hold");
		// The status after the first 5 of 10 bytes.
		await("javascript:d('downloading','10','5')");
		ask("zhima://downloadcancel");
		// Releasing the stalled body lets the blocked read return, so the loop reaches its cancel
		// check.
		release.countDown();
		await("javascript:d('error','0','0')");
		assertFalse(new File(LocalPath.getDownloadTemp()).exists());
		assertFalse(new File(dataDir, "a").exists());
	}

	@Test
	public void listsChecksAndDeletesFiles() throws IOException {
		File file = new File(dataDir, "m/a");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The listing's JSON text can contain backslashes, which the answer doubles, so the
		// expected text doubles them too.
		String list = new JSONArray().put(file.getAbsolutePath()).toString().replace("\\", "\\\\");
		assertEquals("javascript:l('" + list + "')", ask("zhima://listfile?callBack=l&filePath=m"));
		// A folder that doesn't exist lists as an empty array.
		assertEquals("javascript:l('[]')", ask("zhima://listfile?callBack=l&filePath=none"));
		assertEquals("javascript:c('yes','m/a')", ask("zhima://checkfile?callBack=c&filePath=m/a"));
		assertEquals("javascript:x('success')", ask("zhima://deletefile?callBack=x&filePath=m/a"));
		assertEquals("javascript:c('no','m/a')", ask("zhima://checkfile?callBack=c&filePath=m/a"));
		// A second delete of the same file fails.
		assertEquals("javascript:x('error')", ask("zhima://deletefile?callBack=x&filePath=m/a"));
	}

	@Test
	public void sharesThroughTheChooserOnlyWithThreeParts() {
		ask("zhima://share?title=T&description=D&url=U");
		Intent chooser = shadowOf(started).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("T", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("D U", send.getStringExtra(Intent.EXTRA_TEXT));
		// A share without a url starts nothing.
		ask("zhima://share?title=T&description=D");
		assertNull(shadowOf(started).getNextStartedActivity());
	}

	@Test
	public void opensANewWindowOnTheUrlInTheOrientation() {
		String[] orientations = { "landscape", "portrait" };
		int[] requested = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
		for (int i = 0; i < orientations.length; i++) {
			ask("zhima://createwindow?mode=m&orientation=" + orientations[i] + "&url=http://127.0.0.1/w");
			Intent intent = shadowOf(started).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			// Builds a second window from the recorded intent to prove onCreate uses its url and
			// orientation extras.
			MainActivity window = Robolectric.buildActivity(MainActivity.class, intent).create().get();
			assertEquals("http://127.0.0.1/w", shadowOf(webView(window)).getLastLoadedUrl());
			assertEquals(requested[i], window.getRequestedOrientation());
		}
	}

	@Test
	public void ignoresRequestsMissingParts() {
		// Each URL lacks a part its request needs, and none of them may answer or start an
		// activity.
		String[] urls = { "zhima://createwindow?url=http://127.0.0.1/w", "zhima://downloadfile?callBack=d",
				"zhima://listfile?callBack=l", "zhima://deletefile?callBack=x", "zhima://checkfile",
				"zhima://nativestorage?callBack=s&key=k", "zhima://moduleurl?callBack=m" };
		for (String url : urls) {
			assertEquals("javascript:resumeOnFront()", ask(url));
		}
		assertNull(shadowOf(started).getNextStartedActivity());
	}

	@Test
	public void goBackFinishesTheWindow() {
		ask("zhima://goback");
		assertTrue(started.isFinishing());
	}

	@Test
	public void playsAudioAndVideo() {
		ask("zhima://playaudio?url=http://127.0.0.1/a.mp3");
		Intent audio = shadowOf(started).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("http://127.0.0.1/a.mp3", audio.getDataString());
		assertEquals("audio/*", audio.getType());
		ask("zhima://playvideo?url=http://127.0.0.1/v.mp4");
		Intent video = shadowOf(started).getNextStartedActivity();
		assertEquals("http://127.0.0.1/v.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void weChatEntryEnds() {
		// The WeChat entry activity finishes as soon as it is created.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
	}
}
