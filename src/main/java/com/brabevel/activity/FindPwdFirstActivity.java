/*
 * First step of password recovery: validates the phone number, asks the server to send a
 * verification code and, on success, opens FindPwdSecondActivity with that phone. A progress
 * dialog covers the request and is hidden on every outcome, either in the finally block or in
 * onFailure.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.RexUtil;
import com.brabevel.view.MyProgressDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdFirstActivity extends Activity implements OnClickListener {

	private EditText etPhone;
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_pwd1);
		resources = getResources();
		initUI();
	}

	private void initUI() {
		findViewById(R.id.iv_find_pwd_back).setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.et_find_pwd_phone);
		findViewById(R.id.btn_find_pwd_next).setOnClickListener(this);
	}

	private void toNext() {
		// Trimmed and final so the response callback can pass the same value to the next screen.
		final String phone = etPhone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, resources.getString(R.string.str_input_register_phone), Toast.LENGTH_SHORT).show();
		} else if (!RexUtil.checkMobile(phone)) {
			Toast.makeText(this, resources.getString(R.string.str_input_phone_correct), Toast.LENGTH_SHORT).show();
		} else {
			MyProgressDialog.dialogShow(this);
			String url = "http://www.api.example//index.php?controller=app&action=sendCode";
			RequestParams params = new RequestParams();
			params.put("device", "android");
			params.put("mobile", phone);
			// type 2: verification code for password recovery
			params.put("type", 2);
			HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String string = new String(responseBody);
					try {
						JSONObject jb = new JSONObject(string);
						// "code" equal to "0" means success; a missing "code" or "message" throws
						// JSONException and shows the generic failure toast.
						String code = jb.getString("code");
						if (code != null && code.equals("0")) {
							Toast.makeText(FindPwdFirstActivity.this, resources.getString(R.string.str_get_code_success), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(FindPwdFirstActivity.this, FindPwdSecondActivity.class);
							intent.putExtra("phone", phone);
							startActivity(intent);
							// Finishing here means Back from the next screen does not return to
							// this one.
							finish();
						} else {
							// Any other code shows the server's own "message" text and keeps the
							// user here to retry.
							Toast.makeText(FindPwdFirstActivity.this, jb.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FindPwdFirstActivity.this, resources.getString(R.string.str_get_code_failed), Toast.LENGTH_SHORT).show();
					} finally {
						MyProgressDialog.dialogHide();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(FindPwdFirstActivity.this, resources.getString(R.string.str_get_code_failed), Toast.LENGTH_SHORT).show();
					MyProgressDialog.dialogHide();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_find_pwd_back:
			finish();
			break;
		case R.id.btn_find_pwd_next:
			toNext();
			break;
		default:
			break;
		}
	}
}
