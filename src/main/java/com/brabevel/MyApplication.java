/*
 * Runs once per process before any screen is created, setting up the preferences helper, the
 * database controller and the image loader that the activities use later.
 */
package com.brabevel;

import android.app.Application;

import com.brabevel.db.DBController;
import com.brabevel.util.SharedPreUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：在任何界面之前初始化配置、数据库和图片加载
 */
public class MyApplication extends Application{

	@Override
	public void onCreate(){
		super.onCreate();
		SharedPreUtils.init(this);
		DBController.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
