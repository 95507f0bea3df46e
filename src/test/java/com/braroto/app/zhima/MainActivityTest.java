package com.braroto.app.zhima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braroto.app.zhima.path.RemotePath;
import com.braroto.app.zhima.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final ActivityController<MainActivity> controller = Robolectric
			.buildActivity(MainActivity.class);

	private MainActivity started;

	private static WebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}

	/** Hands url to the WebView's client as a page would, and returns what the WebView loaded last. */
	private String ask(String url) {
		if (started == null) {
			started = controller.setup().get();
		}
		WebView webView = webView(started);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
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
		assertEquals("javascript:show('Android','15','160')", ask("zhima://systeminfo?callBack=show"));
	}

	@Test
	public void answersNoBadCallbackNameAndEscapesQuotes() {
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
		assertEquals("javascript:s('k','v')", ask("zhima://nativestorage?callBack=s&key=k&value="));
		assertEquals("javascript:s('none','')", ask("zhima://nativestorage?callBack=s&key=none&value="));
	}

	@Test
	public void answersUserNameFromNativeStorage() {
		assertEquals("javascript:u('')", ask("zhima://username?callBack=u"));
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
		String[] expected = { "NONE", "WIFI", "CMWAP", "CMNET" };
		for (int i = 0; i < expected.length; i++) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, i == 1
					? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, i > 0);
			shadowOf(info).setExtraInfo(i == 2 ? "CMWAP" : "cmnet");
			connectivity.setActiveNetworkInfo(info);
			assertEquals("javascript:n('" + expected[i] + "')", ask("zhima://checknetworktype?callBack=n"));
		}
	}

	@Test
	public void weChatEntryEnds() {
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
	}
}
