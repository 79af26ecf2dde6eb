/*
 * Wraps one private preferences file in static methods. init must run first, because every method
 * uses the sp field it sets. Writes use commit, which saves synchronously and blocks the caller
 * until the value is stored.
 */
package com.brabevel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存储
 */
public class SharedPreUtils{

	private static SharedPreferences sp;

	public static void init(Context context){
		sp = context.getSharedPreferences("brabevel", Context.MODE_PRIVATE);
	}

	public static void putString(String key, String value){
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 没有保存过时返回""
	 */
	public static String getString(String key){
		return sp.getString(key, "");
	}

	public static void putBoolean(String key, boolean value){
		sp.edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue){
		return sp.getBoolean(key, defValue);
	}
}
