/*
 * Supplies a fixed plain-HTTP server root and the home page URL built from it.
 */
package com.braroto.app.zhima.path;

/**
 * 服务器地址管理
 */
public class RemotePath {

	/**
	 * @return 服务器地址
	 */
	public static String getRemoteRoot() {
		return "http://192.168.1.99";
	}

	/**
	 * @return 首页地址
	 */
	public static String getHomePageUrl() {
		return getRemoteRoot() + "/demo/index.html";
	}
}
