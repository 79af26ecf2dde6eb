/*
 * Shows a loading dialog through static methods that keep at most one instance. dialogShow closes
 * any current dialog before creating a new one for the given context; dialogHide dismisses it and
 * clears the reference.
 */
package com.brabevel.view;

import android.app.Dialog;
import android.content.Context;

import com.brabevel.R;

/**
 * 加载中对话框，同一时间只显示一个
 */
public class MyProgressDialog extends Dialog{

	private static MyProgressDialog dialog;

	public MyProgressDialog(Context context){
		super(context, R.style.DialogThemeNoTitle);
		setContentView(R.layout.dialog_progress);
	}

	public static void dialogShow(Context context){
		dialogHide();
		dialog = new MyProgressDialog(context);
		dialog.show();
	}

	/**
	 * 没有显示中的对话框时什么也不做
	 */
	public static void dialogHide(){
		if (dialog != null){
			try{
				if (dialog.isShowing()){
					dialog.dismiss();
				}
			}catch (Exception e){
				// 所在界面已关闭
				e.printStackTrace();
			}
			// Cleared even when dismissing throws, so the next show starts fresh.
			dialog = null;
		}
	}
}
