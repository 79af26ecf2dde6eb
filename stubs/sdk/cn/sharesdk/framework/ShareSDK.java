/*
 * Stand-in for the ShareSDK framework (cn.sharesdk.framework.ShareSDK), written for this app.
 * Nothing needs initialising: sharing goes through Android's own share chooser (see OnekeyShare).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK{

	public static void initSDK(Context context){
	}
}
