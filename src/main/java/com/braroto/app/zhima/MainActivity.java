package com.braroto.app.zhima;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braroto.app.zhima.jsbridge.JSBrideg;
import com.braroto.app.zhima.path.RemotePath;

/**
 * 显示网页的窗口，网页通过zhima://地址调用App
 */
public class MainActivity extends Activity {

	private WebView webView;

	private final JSBrideg jsBrideg = new JSBrideg() {

		@Override
		public void systemInfo(String callBack) {
			JSBrideg.systemInfoCallBack(MainActivity.this, webView, callBack);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("zhima://")) {
					return false;
				}
				jsBrideg.filterURL(url);
				return true;
			}
		});
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(url != null ? url : RemotePath.getHomePageUrl());
	}

	@Override
	protected void onPause() {
		super.onPause();
		JSBrideg.pauseCallBack(webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JSBrideg.resumeCallBack(webView);
	}
}
