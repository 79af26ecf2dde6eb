/*
 * Holds the single DBHelper that init builds from the application context; getDB hands it out and
 * throws DBNotInitializeException until init has run.
 */
package com.brabevel.db;

import android.content.Context;

/**
 * 数据库入口，MyApplication启动时初始化
 */
public class DBController{

	private static DBHelper helper;

	public static void init(Context context){
		// The application context keeps the long-lived helper from holding on to an activity.
		helper = new DBHelper(context.getApplicationContext());
	}

	public static DBHelper getDB() throws DBNotInitializeException{
		if (helper == null){
			throw new DBNotInitializeException("数据库未初始化");
		}
		return helper;
	}
}
