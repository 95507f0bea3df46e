/*
 * Builds on-device paths under the external storage root: a zhima folder, a temp.zip file inside
 * it, and one data folder per appID. Every call recomputes the path from the current storage
 * directory.
 */
package com.braroto.app.zhima.path;

import android.os.Environment;

import java.io.File;

/**
 * 本地文件的保存路径管理
 */
public class LocalPath {

	/**
	 * @return sdcard路径
	 */
	public static File getSDCard() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * @return 应用文件夹路径：zhima
	 */
	public static String getLocalRoot() {
		return getSDCard().getAbsolutePath() + "/zhima";
	}

	/**
	 * @return 缓存文件zip
	 */
	public static String getDownloadTemp() {
		return getLocalRoot() + "/temp.zip";
	}

	/**
	 * 自定义App本地文件路径
	 * 
	 * @param appID
	 * @return zhima/data/appID
	 */
	public static String getDataSaveDir(String appID) {
		// appID is appended as given, so a null appID gives a folder named null.
		return getLocalRoot() + "/data/" + appID;
	}
}
