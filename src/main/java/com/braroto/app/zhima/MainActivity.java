package com.braroto.app.zhima;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braroto.app.zhima.jsbridge.JSBrideg;
import com.braroto.app.zhima.path.LocalPath;
import com.braroto.app.zhima.path.RemotePath;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示网页的窗口，网页通过zhima://地址调用App
 */
public class MainActivity extends Activity {

	private WebView webView;

	// 取消下载标志，下载线程每读到一段数据检查一次
	private volatile boolean downloadCanceled;

	private final JSBrideg jsBrideg = new JSBrideg() {

		@Override
		public void systemInfo(String callBack) {
			JSBrideg.systemInfoCallBack(MainActivity.this, webView, callBack);
		}

		@Override
		public void share(String title, String description, String url) {
			// The text joins the description and the URL with a space, so description D and url U
			// send "D U".
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, title)
					.putExtra(Intent.EXTRA_TEXT, description + " " + url);
			startActivity(Intent.createChooser(send, title));
		}

		@Override
		public void createWindow(String mode, String orientation, String url) {
			// Starts another instance of this activity, and its onCreate reads the url and
			// orientation extras.
			startActivity(new Intent(MainActivity.this, MainActivity.class).putExtra("url", url)
					.putExtra("orientation", orientation));
		}

		@Override
		public void goBack() {
			// Closes this whole window rather than stepping back in the WebView's history.
			finish();
		}

		@Override
		public void playAudio(String url) {
			play(url, "audio/*");
		}

		@Override
		public void playVideo(String url) {
			play(url, "video/*");
		}

		@Override
		public void appID(String callBack) {
			JSBrideg.appIDCallBack(webView, callBack, getPackageName());
		}

		@Override
		public void nativeStorage(String callBack, String key, String value) {
			// An empty value turns the call into a pure read. commit() writes synchronously, so
			// the read just below already sees a new value: key k with value v answers ('k','v'),
			// and a later call with value empty still answers 'v'.
			if (!value.isEmpty()) {
				storage().edit().putString(key, value).commit();
			}
			JSBrideg.nativeStorageCallBack(webView, callBack, key, storage().getString(key, ""));
		}

		@Override
		public void userName(String callBack) {
			// "username" is an ordinary key in the same storage, so a page sets it through
			// nativeStorage with key=username.
			JSBrideg.userNameCallBack(webView, callBack, storage().getString("username", ""));
		}

		@Override
		public void moduleURL(String callBack, String moduleName) {
			// For example, module name news answers with the remote root followed by "/news".
			JSBrideg.moduleUrlCallBack(webView, callBack, RemotePath.getRemoteRoot() + "/" + moduleName);
		}

		@Override
		public void checkNetWorkType(String callBack) {
			NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			// No connection is tested first because getActiveNetworkInfo may return null. WiFi
			// comes next, then an APN extra of cmwap in any case, and every other connected
			// network falls back to CMNET.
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

		@Override
		public void downloadFile(final String callBack, String path, final String url) {
			// Without mounted external storage the page gets sdcardError with totals "0","0" at
			// once, and no thread starts.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				JSBrideg.downloadFileCallBack(webView, callBack, JSBrideg.SDCARDERROR, "0", "0");
				return;
			}
			final File target = localFile(path);
			// Cleared before the thread starts, so a cancel sent for an earlier download doesn't
			// stop this one.
			downloadCanceled = false;
			new Thread(() -> download(callBack, target, url)).start();
		}

		@Override
		public void downloadCancel() {
			downloadCanceled = true;
		}

		@Override
		public void listFile(String callBack, String path) {
			JSONArray list = new JSONArray();
			// listFiles returns null for a missing path or a plain file, and then the page gets
			// "[]". Entries are absolute paths, unlike the relative path the page sent.
			File[] files = localFile(path).listFiles();
			if (files != null) {
				for (File file : files) {
					list.put(file.getAbsolutePath());
				}
			}
			JSBrideg.listFileCallBack(webView, callBack, list.toString());
		}

		@Override
		public void deleteFile(String callBack, String path) {
			// delete() returns false when nothing is there, so deleting the same path twice
			// answers success and then error.
			JSBrideg.deleteFileCallBack(webView, callBack,
					localFile(path).delete() ? JSBrideg.SUCCESS : JSBrideg.ERROR);
		}

		@Override
		public void checkFile(String callBack, String path) {
			// The answer echoes the relative path so the page can tell its checks apart.
			JSBrideg.checkFileCallBack(webView, callBack,
					localFile(path).exists() ? JSBrideg.STATE_YES : JSBrideg.STATE_NO, path);
		}
	};

	/**
	 * @return 网页的本地存储
	 */
	private SharedPreferences storage() {
		// Every call opens the same private file, so all windows of the app share one store.
		return getSharedPreferences("nativestorage", MODE_PRIVATE);
	}

	/**
	 * 用系统播放器打开音频或视频
	 */
	private void play(String url, String type) {
		startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type));
	}

	/**
	 * @return 网页给出的相对路径在App本地文件夹中的文件
	 */
	private File localFile(String path) {
		// The page's path is resolved against the data folder for this package name.
		return new File(LocalPath.getDataSaveDir(getPackageName()), path);
	}

	/**
	 * 在后台线程中下载url到缓存文件，再移到target，在主线程中回调下载状态
	 */
	private void download(String callBack, File target, String url) {
		// The body is written to one temporary file and only renamed into target at the end, so
		// target never holds a partial download.
		File temp = new File(LocalPath.getDownloadTemp());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			String total;
			long finished = 0;
			temp.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(temp);
					InputStream in = connection.getInputStream()) {
				// getContentLength gives -1 when the server sends no length, and then the page
				// sees total "-1".
				total = String.valueOf(connection.getContentLength());
				byte[] buffer = new byte[8192];
				// The flag is checked before each read, but a read that is already blocked
				// finishes first. With a 10-byte body that stalls after 5 bytes, a cancel takes
				// effect only after the next 5 bytes arrive and are written.
				for (int count; !downloadCanceled && (count = in.read(buffer)) != -1;) {
					out.write(buffer, 0, count);
					finished += count;
					downloadCallBack(callBack, JSBrideg.DOWNLOADING, total, finished);
				}
			}
			// The try block has already closed both streams, so the file is complete before the
			// rename.
			target.getParentFile().mkdirs();
			// A cancel and a failed rename both go through the catch below, so the temporary file
			// is deleted and the page gets error with "0","0".
			if (downloadCanceled || !temp.renameTo(target)) {
				throw new IOException("download not saved: " + url);
			}
			downloadCallBack(callBack, JSBrideg.SUCCESS, total, finished);
		} catch (IOException e) {
			temp.delete();
			downloadCallBack(callBack, JSBrideg.ERROR, "0", 0);
		}
	}

	private void downloadCallBack(String callBack, String status, String total, long finished) {
		// The WebView must be used on the main thread. finished is passed by value, so each posted
		// task reports the count from the moment it was posted.
		runOnUiThread(() -> JSBrideg.downloadFileCallBack(webView, callBack, status, total,
				String.valueOf(finished)));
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
		String orientation = getIntent().getStringExtra("orientation");
		// Any other value, or no extra at all, leaves the default orientation.
		if ("landscape".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		String url = getIntent().getStringExtra("url");
		// Only createWindow sets the url extra, so a plain launch opens the home page.
		webView.loadUrl(url != null ? url : RemotePath.getHomePageUrl());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The page is told it went to the background; tests expect javascript:pauseOnBackground(),
		// and onResume below gives javascript:resumeOnFront().
		JSBrideg.pauseCallBack(webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JSBrideg.resumeCallBack(webView);
	}
}
