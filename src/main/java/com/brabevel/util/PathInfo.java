/*
 * Supplies the external storage root and two fixed sub-paths that start and end with a slash, so
 * SDPATH plus a sub-path forms a directory path.
 */
package com.brabevel.util;

import android.os.Environment;

/**
 * 本地文件路径
 */
public class PathInfo{

	/** 外部存储根目录 */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getPath();

	/** 头像目录 */
	public static String getWholeHeadSubPath(){
		return "/brabevel/head/";
	}

	/** 图片目录 */
	public static String getWholeImageSubPath(){
		return "/brabevel/image/";
	}
}
