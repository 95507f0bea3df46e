package com.braroto.app.zhima;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

		@Override
		public void appID(String callBack) {
			JSBrideg.appIDCallBack(webView, callBack, getPackageName());
		}

		@Override
		public void nativeStorage(String callBack, String key, String value) {
			if (!value.isEmpty()) {
				storage().edit().putString(key, value).commit();
			}
			JSBrideg.nativeStorageCallBack(webView, callBack, key, storage().getString(key, ""));
		}

		@Override
		public void userName(String callBack) {
			JSBrideg.userNameCallBack(webView, callBack, storage().getString("username", ""));
		}

		@Override
		public void moduleURL(String callBack, String moduleName) {
			JSBrideg.moduleUrlCallBack(webView, callBack, RemotePath.getRemoteRoot() + "/" + moduleName);
		}

		@Override
		public void checkNetWorkType(String callBack) {
			NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			String type = JSBrideg.NETTYPE_CMNET;
			if (info == null || !info.isConnected()) {
				type = JSBrideg.NETTYPE_NONE;
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				type = JSBrideg.NETTYPE_WIFI;
			} else if ("cmwap".equalsIgnoreCase(info.getExtraInfo())) {
				type = JSBrideg.NETTYPE_CMWAP;
			}
			JSBrideg.checkNetWorkTypeCallBack(webView, callBack, type);
		}
	};

	/**
	 * @return 网页的本地存储
	 */
	private SharedPreferences storage() {
		return getSharedPreferences("nativestorage", MODE_PRIVATE);
	}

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
