/*
 * Claims a seller coupon with a single key, typed in or taken from a scanned QR code. It reuses
 * the regular coupon layout, changes the title and hides the password field. It then posts the key
 * with the stored uid, and the screen closes only when the server answers code "0".
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.zxing.CaptureActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSellerCouponActivity extends Activity implements
		View.OnClickListener {
	private EditText etCardNumber;
	private EditText etPwd;

	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_coupon);
		resources = getResources();
		initUI();
	}

	private void initUI() {
		findViewById(R.id.iv_add_coupon_back).setOnClickListener(this);
		findViewById(R.id.iv_add_coupon_scan).setOnClickListener(this);
		findViewById(R.id.btn_add_coupon_add).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_add_coupon_title)).setText("商家券");
		etCardNumber = (EditText) findViewById(R.id.et_add_coupon_number);
		etPwd = (EditText) findViewById(R.id.et_add_coupon_pwd);
		// The password field is hidden because only the key is submitted.
		etPwd.setVisibility(View.GONE);
	}

	private void scanQRCode() {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1 is the code onActivityResult checks before reading the scan result.
		startActivityForResult(intent, 1);
	}

	private void submit() {
		String cardNumber = etCardNumber.getText().toString().trim();
		// Only the card number is required. An empty field shows a prompt and no request is sent.
		if (TextUtils.isEmpty(cardNumber)) {
			Toast.makeText(this, "请填写卡号", Toast.LENGTH_SHORT).show();
		} else {
			String url = "https://www.shop.example//index.php?controller=app&action=receive_seller_ticket";
			RequestParams params = new RequestParams();
			params.put("device", "android");
			params.put("uid", SharedPreUtils.getString("uid"));
			// The card number field's text is sent as "key", not as card_name and card_pwd like
			// the regular coupon screen.
			params.put("key", cardNumber);

			HttpClientUtil
					.getInstance(AddSellerCouponActivity.this)
					.post(AddSellerCouponActivity.this, url, params,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									String result = new String(responseBody);
									try {
										JSONObject jsonObject = new JSONObject(
												result);
										String code = jsonObject
												.getString("code");
										// Code "0" closes the screen; any other code shows the
										// server's message. A body that is not JSON, or that lacks
										// "code" or "message", falls into the catch and shows the
										// generic failure text.
										if (code != null && code.equals("0")) {
											Toast.makeText(
													AddSellerCouponActivity.this,
													"添加成功",
													Toast.LENGTH_SHORT).show();
											finish();
										} else {
											Toast.makeText(
													AddSellerCouponActivity.this,
													jsonObject
															.getString("message"),
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(AddSellerCouponActivity.this,
												"添加失败", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									Toast.makeText(AddSellerCouponActivity.this,
											"添加失败", Toast.LENGTH_SHORT).show();
								}
							});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_coupon_back:
			finish();
			break;
		case R.id.iv_add_coupon_scan:
			scanQRCode();
			break;
		case R.id.btn_add_coupon_add:
			submit();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, only that an Intent came back.
		if (requestCode == 1 && data != null) {
			String qrCode = data.getStringExtra("result");
			try {
				if (!TextUtils.isEmpty(qrCode)) {
					JSONObject jsonObject = new JSONObject(qrCode);
					// getString throws when "key" is absent, so a scan without it lands in the
					// catch and leaves the field as it was. For example, {"key":"K42"} fills the
					// field with K42.
					String cardNumber = jsonObject.getString("key");
					if (!TextUtils.isEmpty(cardNumber)) {
						etCardNumber.setText(cardNumber);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
