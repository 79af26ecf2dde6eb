/*
 * Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare), written for this app.
 * show() opens Android's own share chooser with the title and text as plain text.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare{

	private String title;
	private String text;

	public void setTitle(String title){
		this.title = title;
	}

	public void setText(String text){
		this.text = text;
	}

	/**
	 * Unlike ShareSDK, which shows its own grid of share platforms, only the title and text reach
	 * the system chooser here.
	 */
	public void show(Context context){
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)){
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
