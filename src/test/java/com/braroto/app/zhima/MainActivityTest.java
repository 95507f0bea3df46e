package com.braroto.app.zhima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braroto.app.zhima.jsbridge.JSBrideg;
import com.braroto.app.zhima.path.RemotePath;
import com.braroto.app.zhima.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final ActivityController<MainActivity> controller = Robolectric
			.buildActivity(MainActivity.class);

	private static WebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}

	/** Hands url to the WebView's client as a page would, and returns what the WebView loaded last. */
	private String ask(String url) {
		WebView webView = webView(controller.setup().get());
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
		WebView webView = webView(controller.get());
		JSBrideg.appIDCallBack(webView, "app.id", "it's\\");
		assertEquals("javascript:app.id('it\\'s\\\\')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void weChatEntryEnds() {
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
	}
}
