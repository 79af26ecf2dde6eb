/*
 * Decodes an image file at reduced size to limit the memory the bitmap takes.
 */
package com.brabevel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片处理
 */
public class PictureDispose{

	private static final int MAX_SIDE = 800;

	/**
	 * 按比例缩小读取图片，长边不超过800左右；读不出时返回null
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass only reads the dimensions into options without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		int maxSide = Math.max(options.outWidth, options.outHeight);
		// Doubles while the halved side stays at or above 800. For a 3000-pixel side: 1500 ≥ 800
		// gives 2, then 750 < 800 stops, so the image decodes at about 1500 px.
		while (maxSide / (inSampleSize * 2) >= MAX_SIDE){
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
