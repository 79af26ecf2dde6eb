/*
 * Shows a network image through the universal image loader, caching in memory and on disk and
 * using one resource for the loading, empty-address and failure states. ImageLoader must have been
 * initialised with a configuration before the first call.
 */
package com.brabevel.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 网络图片显示
 */
public class ImageLoaderUtil{

	/**
	 * @param defaultRes 加载中、地址为空或加载失败时显示的图片，0表示不显示
	 */
	public static void DisplayImage(String url, ImageView imageView, int defaultRes){
		// The options are rebuilt on every call rather than shared.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
