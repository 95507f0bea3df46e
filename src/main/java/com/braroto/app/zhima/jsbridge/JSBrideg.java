package com.braroto.app.zhima.jsbridge;

import android.content.Context;
import android.webkit.WebView;

import com.braroto.app.zhima.util.Utils;

/**
 * 提供Java与JavaScript互调接口
 */
public class JSBrideg {

	// Javascript标志
	public static final String javaScript = "javascript:";
	// 下载成功标志
	public static final String SUCCESS = "success";
	// 下载失败标志
	public static final String ERROR = "error";
	// 下载中标志
	public static final String DOWNLOADING = "downloading";
	// sdcard错误
	public static final String SDCARDERROR = "sdcardError";
	// 键值存在标志
	public static final String STATE_YES = "yes";
	// 键值不存在标志
	public static final String STATE_NO = "no";
	// 移动CMWAP
	public static final String NETTYPE_CMWAP = "CMWAP";
	// 移动CMNET
	public static final String NETTYPE_CMNET = "CMNET";
	// WIFI
	public static final String NETTYPE_WIFI = "WIFI";
	// NONE
	public static final String NETTYPE_NONE = "NONE";

	// =============================================================JAVA逻辑代码FROM
	// JAVASCRIPT=================================================================================

	/**
	 * 解析URL
	 * 
	 * @param url
	 */
	public void filterURL(String url) {
		// Branches are tested in order and the first prefix match wins; a URL that matches no
		// prefix is ignored. Parameters are read by position, not by name, so the query must list
		// them in the order each branch expects.
		String callBackJs, params;
		if (0 == url.indexOf("zhima://systeminfo")) {
			callBackJs = url.replace("zhima://systeminfo?callBack=", "");
			systemInfo(callBackJs);
		} else if (0 == url.indexOf("zhima://share")) {
			params = url.replace("zhima://share?", "");
			String[] arrayParams = params.split("&");
			// Exactly three pieces are required: 'title=Hi&description=Text&url=page.html' gives
			// 'Hi', 'Text' and 'page.html'. An '&' inside any value makes four or more pieces, and
			// the request is dropped.
			if (arrayParams.length == 3) {
				String _title = arrayParams[0].replace("title=", "");
				String _description = arrayParams[1].replace("description=",
						"");
				String _url = arrayParams[2].replace("url=", "");
				share(_title, _description, _url);
			}
		} else if (0 == url.indexOf("zhima://createwindow")) {
			params = url.replace("zhima://createwindow?", "");
			String[] arrayParams = params.split("&");
			// Fewer than three pieces returns early, before indexing past the array; any pieces
			// beyond the third are ignored.
			if (arrayParams.length < 3) {
				return;
			}
			String _mode = arrayParams[0].replace("mode=", "");
			String _orientation = arrayParams[1].replace("orientation=", "");
			String _url = arrayParams[2].replace("url=", "");
			createWindow(_mode, _orientation, _url);
		} else if (0 == url.indexOf("zhima://goback")) {
			goBack();
		} else if (0 == url.indexOf("zhima://playaudio")) {
			params = url.replace("zhima://playaudio?", "");
			String[] arrayParams = params.split("&");
			// split returns at least one element, so reading index 0 cannot throw and needs no
			// length check; anything after the first '&' is ignored.
			String _url = arrayParams[0].replace("url=", "");
			playAudio(_url);
		} else if (0 == url.indexOf("zhima://playvideo")) {
			params = url.replace("zhima://playvideo?", "");
			String[] arrayParams = params.split("&");
			String _url = arrayParams[0].replace("url=", "");
			playVideo(_url);
		} else if (0 == url.indexOf("zhima://downloadfile")) {
			params = url.replace("zhima://downloadfile?", "");
			String[] arrayParams = params.split("&");
			// The order is callBack, savePath, url; with fewer than three pieces nothing is
			// called.
			if (arrayParams.length < 3) {
				return;
			}
			String _callBack = arrayParams[0].replace("callBack=", "");
			String _path = arrayParams[1].replace("savePath=", "");
			String _url = arrayParams[2].replace("url=", "");
			downloadFile(_callBack, _path, _url);
		} else if (0 == url.indexOf("zhima://downloadcancel")) {
			downloadCancel();
		} else if (0 == url.indexOf("zhima://listfile")) {
			params = url.replace("zhima://listfile?", "");
			String[] arrayParams = params.split("&");
			// listfile, deletefile and checkfile share the callBack, filePath layout and each
			// needs at least two pieces.
			if (arrayParams.length < 2) {
				return;
			}
			String _call = arrayParams[0].replace("callBack=", "");
			String _path = arrayParams[1].replace("filePath=", "");
			listFile(_call, _path);
		} else if (0 == url.indexOf("zhima://deletefile")) {
			params = url.replace("zhima://deletefile?", "");
			String[] arrayParams = params.split("&");
			if (arrayParams.length < 2) {
				return;
			}
			String _call = arrayParams[0].replace("callBack=", "");
			String _path = arrayParams[1].replace("filePath=", "");
			deleteFile(_call, _path);
		} else if (0 == url.indexOf("zhima://checkfile")) {
			params = url.replace("zhima://checkfile?", "");
			String[] arrayParams = params.split("&");
			if (arrayParams.length < 2) {
				return;
			}
			String _call = arrayParams[0].replace("callBack=", "");
			String _path = arrayParams[1].replace("filePath=", "");
			checkFile(_call, _path);
		} else if (0 == url.indexOf("zhima://checknetworktype")) {
			callBackJs = url.replace("zhima://checknetworktype?callBack=", "");
			checkNetWorkType(callBackJs);
		} else if (0 == url.indexOf("zhima://appid")) {
			callBackJs = url.replace("zhima://appid?callBack=", "");
			appID(callBackJs);
		} else if (0 == url.indexOf("zhima://username")) {
			callBackJs = url.replace("zhima://username?callBack=", "");
			userName(callBackJs);
		} else if (0 == url.indexOf("zhima://nativestorage")) {
			params = url.replace("zhima://nativestorage?", "");
			String[] arrayParams = params.split("&");
			// The stored value is only the third piece, so a value containing '&' is cut at its
			// first '&'.
			if (arrayParams.length < 3) {
				return;
			}
			String _call = arrayParams[0].replace("callBack=", "");
			String _key = arrayParams[1].replace("key=", "");
			String _value = arrayParams[2].replace("value=", "");
			nativeStorage(_call, _key, _value);
		} else if (0 == url.indexOf("zhima://moduleurl")) {
			params = url.replace("zhima://moduleurl?", "");
			String[] arrayParams = params.split("&");
			// Both callBack and moduleName are required; with fewer than two pieces nothing is
			// called.
			if (arrayParams.length < 2) {
				return;
			}
			String _call = arrayParams[0].replace("callBack=", "");
			String _moduleName = arrayParams[1].replace("moduleName=", "");
			moduleURL(_call, _moduleName);
		}
	}

	public void systemInfo(String callBack) {

	}

	public void share(String title, String description, String url) {

	}

	public void createWindow(String mode, String orientation, String url) {

	}

	public void goBack() {

	}

	public void playAudio(String url) {

	}

	public void playVideo(String url) {

	}

	public void downloadFile(String callBack, String path, String url) {

	}

	public void downloadCancel() {

	};

	public void listFile(String callBack, String path) {

	}

	public void deleteFile(String callBack, String path) {

	}

	public void checkFile(String callBack, String path) {

	}

	public void checkNetWorkType(String callBack) {

	}

	public void appID(String callBack) {

	}

	public void userName(String callBack) {

	}

	public void nativeStorage(String callBack, String key, String value) {

	}

	public void moduleURL(String callBack, String moduleName) {

	}

	// =============================================================JAVASCRIPT逻辑代码FROM
	// JAVA=================================================================================

	/**
	 * 转义值，使其可安全放入单引号JS字符串中（null 仍输出 "null"）
	 */
	private static String escapeJs(String value) {
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again. For example, it's becomes it\'s, and a null value becomes the
		// text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 判断是否为JS方法名（可含以"."分隔的对象路径）
	 */
	private static boolean isJsFunctionName(String name) {
		// Accepts identifiers joined by dots, such as 'app.onInfo' or '$cb'. It rejects '1abc',
		// 'a.' and 'alert(1)', and null is always rejected.
		return name != null
				&& name.matches("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");
	}

	/**
	 * 增加CallBack：获取系统信息
	 * 
	 * @param webView
	 * @param callBackJs
	 *            :js方法名
	 */
	public static void systemInfoCallBack(Context context, WebView webView,
			String callBackJs) {
		// The callback name is concatenated into the script without escaping, so an invalid name
		// returns before anything is built or loaded.
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Produces javascript:name('P','V','D') from the platform, system version and DPI; the DPI
		// number is converted to text and quoted, so the page receives three strings.
		urlParams.append("'" + escapeJs(Utils.getPlatform()) + "'");
		urlParams.append(",");
		urlParams.append("'" + escapeJs(Utils.getSystemVersion()) + "'");
		urlParams.append(",");
		urlParams.append("'" + escapeJs(String.valueOf(Utils.getDPI(context))) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 增加CallBack：下载文件
	 * 
	 * @param webView
	 * @param callBackJs
	 *            :js方法名
	 * @param status
	 *            下载状态：成功、失败、下载中
	 * @param total
	 *            文件总大小
	 * @param finish
	 *            下载完成大小
	 */
	public static void downloadFileCallBack(WebView webView, String callBackJs,
			String status, String total, String finish) {
		// Arguments go out in the order status, total, finish, each quoted, so sizes reach the
		// page as strings such as '1024'. status can be any string, for example one of the class's
		// download status constants.
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		urlParams.append("'" + escapeJs(status) + "'");
		urlParams.append(",");
		urlParams.append("'" + escapeJs(total) + "'");
		urlParams.append(",");
		urlParams.append("'" + escapeJs(finish) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：获取文件路径列表
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param fileList
	 *            文件路径JSONArray
	 */
	public static void listFileCallBack(WebView webView, String callBackJs,
			String fileList) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// The whole file list is passed as one quoted string; escapeJs keeps any quotes in the
		// JSON text from ending the literal, so the page receives text it has to parse into an
		// array itself.
		urlParams.append("'" + escapeJs(fileList) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：获取增量包的在线路径
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param moduleUrl
	 *            在线路径
	 */
	public static void moduleUrlCallBack(WebView webView, String callBackJs,
			String moduleUrl) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Sends the module's online path as a single quoted string argument.
		urlParams.append("'" + escapeJs(moduleUrl) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：删除文件
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param status
	 *            状态
	 */
	public static void deleteFileCallBack(WebView webView, String callBackJs,
			String status) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Sends the delete status as a single quoted string argument.
		urlParams.append("'" + escapeJs(status) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：检查文件状态
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param status
	 *            文件是否存在
	 * @param path
	 *            文件路径
	 */
	public static void checkFileCallBack(WebView webView, String callBackJs,
			String status, String path) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Sends status first and path second, with status typically being STATE_YES or STATE_NO.
		urlParams.append("'" + escapeJs(status) + "'");
		urlParams.append(",");
		urlParams.append("'" + escapeJs(path) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：返回当前网络状态
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param status
	 */
	public static void checkNetWorkTypeCallBack(WebView webView,
			String callBackJs, String status) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Sends one quoted network type string, for example one of the NETTYPE_ constants.
		urlParams.append("'" + escapeJs(status) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：返回APP AppID
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param appID
	 */
	public static void appIDCallBack(WebView webView, String callBackJs,
			String appID) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Sends the app ID as a single quoted string argument.
		urlParams.append("'" + escapeJs(appID) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：返回当前登陆用户
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param username
	 */
	public static void userNameCallBack(WebView webView, String callBackJs,
			String username) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Sends the user name as a single quoted string argument.
		urlParams.append("'" + escapeJs(username) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法
	 * 
	 * @param webView
	 * @param callBackJs
	 * @param key
	 * @param value
	 */
	public static void nativeStorageCallBack(WebView webView,
			String callBackJs, String key, String value) {
		if (!isJsFunctionName(callBackJs)) {
			return;
		}
		StringBuffer urlParams = new StringBuffer("");
		// Echoes the key and value back in that order, both quoted.
		urlParams.append("'" + escapeJs(key) + "'");
		urlParams.append(",");
		urlParams.append("'" + escapeJs(value) + "'");
		String url = javaScript + callBackJs + "(" + urlParams.toString() + ")";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：切换到后台
	 * 
	 * @param webView
	 */
	public static void pauseCallBack(WebView webView) {
		// The function name is fixed here, so no name check is made; the page must define a global
		// pauseOnBackground, otherwise the call fails inside page script.
		String url = javaScript + "pauseOnBackground()";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：切换到前台
	 * 
	 * @param webView
	 */
	public static void resumeCallBack(WebView webView) {
		// Same pattern as pauseCallBack, calling the fixed global resumeOnFront.
		String url = javaScript + "resumeOnFront()";
		webView.loadUrl(url);
	}

	/**
	 * 回调JS方法：返回上一级模块
	 * 
	 * @param webView
	 */
	public static void goBackCallBack(WebView webView) {
		String url = "";
		webView.loadUrl(url);
	}

}
