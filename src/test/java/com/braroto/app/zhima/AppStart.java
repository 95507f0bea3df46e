/*
 * Starts MainActivity with external storage marked as mounted and finds its WebView as the first
 * child of the content view. Each space-separated URL is passed straight to the WebView's client,
 * just as a page's navigation would be. After each one, it prints any new last-loaded URL, which
 * is the bridge's answer, along with every activity start and whether the window is finishing.
 */
package com.braroto.app.zhima;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, doing the host's part only: mvn test -Dtest=AppStart
 * -Durls="zhima://… zhima://…". Not a test: it asserts nothing and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
				.getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		System.out.println("opened " + page.getLastLoadedUrl());
		// An unset property splits into a single empty string, which the check below skips.
		for (String url : System.getProperty("urls", "").split(" ")) {
			if (url.isEmpty()) {
				continue;
			}
			String before = page.getLastLoadedUrl();
			System.out.println("> " + url);
			page.getWebViewClient().shouldOverrideUrlLoading(webView, url);
			// Gives a download thread time to post its status before the main looper runs what was
			// posted.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			// Only a change is printed, so an answer identical to the previous last URL doesn't
			// appear.
			if (!page.getLastLoadedUrl().equals(before)) {
				System.out.println("answer " + page.getLastLoadedUrl());
			}
			// Drains every start recorded for this URL so none carries over to the next one.
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
				System.out.println("started " + started.toUri(0));
				// A share start is a chooser, and the actual send intent is nested inside it.
				Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
				if (inner != null) {
					System.out.println("  with " + inner.toUri(0));
				}
			}
			System.out.println("finished " + activity.isFinishing());
		}
	}
}
