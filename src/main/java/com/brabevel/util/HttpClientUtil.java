/*
 * Lazily builds one AsyncHttpClient shared by all callers; synchronized so that two simultaneous
 * first calls cannot create two clients.
 */
package com.brabevel.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

/**
 * 全局唯一的网络请求客户端
 */
public class HttpClientUtil{

	private static AsyncHttpClient client;

	public static synchronized AsyncHttpClient getInstance(Context context){
		if (client == null){
			client = new AsyncHttpClient();
		}
		return client;
	}
}
