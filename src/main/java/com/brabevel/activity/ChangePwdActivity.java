/*
 * Lets a signed-in user change their password. The back icon closes the screen, and the submit
 * button runs local checks before sending one POST to the server. Only input that passes the
 * checks reaches the network call, which shows a progress dialog until the response handler hides
 * it. The handler closes the screen when the code is "0" and otherwise shows the server's message,
 * so the user can correct the input and retry.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.view.MyProgressDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户密码界面
 */
public class ChangePwdActivity extends Activity implements View.OnClickListener {
	/**
	 * Cached in onCreate so the validation and response toasts can look up their localized
	 * messages.
	 */
	private Resources resources;

	private EditText etOldPwd;
	private EditText etNewPwd1;
	private EditText etNewPwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_pwd);

		resources = getResources();

		initUI();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		findViewById(R.id.iv_change_pwd_back).setOnClickListener(this);
		etOldPwd = (EditText) findViewById(R.id.et_change_pwd_old_pwd);
		etNewPwd1 = (EditText) findViewById(R.id.et_change_pwd_new_pwd);
		etNewPwd2 = (EditText) findViewById(R.id.et_change_pwd_new_pwd_confirm);
		findViewById(R.id.btn_change_pwd).setOnClickListener(this);
	}

	/**
	 * 提交校验
	 */
	private void submit() {
		// Fields are trimmed, so input made only of spaces counts as empty and leading or trailing
		// spaces never reach the server.
		String oldPwd = etOldPwd.getText().toString().trim();
		String newPwd1 = etNewPwd1.getText().toString().trim();
		String newPwd2 = etNewPwd2.getText().toString().trim();
		// Checks run in this order and stop at the first failure, each with its own toast; e.g.
		// with the old password filled and the new fields "abc" and "abd", only the mismatch
		// message appears.
		if (TextUtils.isEmpty(oldPwd)) {
			Toast.makeText(this,
					resources.getString(R.string.str_input_old_pwd),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPwd1)) {
			Toast.makeText(this,
					resources.getString(R.string.str_input_new_pwd),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPwd2)) {
			Toast.makeText(this,
					resources.getString(R.string.str_input_pwd_confirm),
					Toast.LENGTH_SHORT).show();
		} else if (!newPwd1.equals(newPwd2)) {
			Toast.makeText(this,
					resources.getString(R.string.str_pwd_different),
					Toast.LENGTH_SHORT).show();
		} else {
			requestChangePwd(oldPwd, newPwd1, newPwd2);
		}
	}

	/**
	 * 通过网络请求修改密码
	 */
	private void requestChangePwd(String oldPwd, String newPwd1, String newPwd2) {
		MyProgressDialog.dialogShow(this);
		String url = "https://www.mall.example//index.php?controller=app&action=changepwd";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		// The user id and phone come from shared preferences written elsewhere; the new password
		// is sent twice, as pwd and repwd, and the two are equal after the check in submit.
		params.put("uid", SharedPreUtils.getString("uid"));
		params.put("mobile", SharedPreUtils.getString("phone"));
		params.put("oldpwd", oldPwd);
		params.put("pwd", newPwd1);
		params.put("repwd", newPwd2);
		HttpClientUtil.getInstance(ChangePwdActivity.this).post(ChangePwdActivity.this, url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String string = new String(responseBody);
				JSONObject info = null;
				try {
					info = new JSONObject(string);
					String code = info.getString("code");
					// Any code other than "0" leaves the screen open and shows the server's
					// "message" text instead.
					if (code != null && code.equals("0")) {
						Toast.makeText(
								ChangePwdActivity.this,
								resources
										.getString(R.string.str_change_pwd_success),
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(ChangePwdActivity.this,
								info.getString("message"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is hidden after the try block, so it also closes when the body is not
				// valid JSON or lacks "code"; in that case no toast appears.
				MyProgressDialog.dialogHide();
				
			}
			// A network or HTTP-status failure shows a generic failure toast, and the fields keep
			// their contents for a retry.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(ChangePwdActivity.this,
						resources.getString(R.string.str_change_pwd_failed),
						Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_change_pwd_back:
			finish();
			break;
		case R.id.btn_change_pwd:
			submit();
			break;
		default:
			break;
		}
	}

}
