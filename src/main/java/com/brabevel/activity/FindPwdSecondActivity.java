/*
 * Lets the user set a new password using a verification code, for the phone number passed in by
 * the previous screen. It checks the inputs locally first, then posts them to the server's editpwd
 * action. A reply with code "0" shows a success toast and closes the screen; any other code shows
 * the server's own message. The progress dialog opened before the request is closed in both
 * network callbacks.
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
import com.brabevel.view.MyProgressDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码2 （修改密码）
 */
public class FindPwdSecondActivity extends Activity implements View.OnClickListener {

    /**
     * Cached in onCreate so the validation and callback toasts can look up strings directly.
     */
    private Resources resources;

    private EditText etCode;

    private EditText etNewPwd1;

    private EditText etNewPwd2;

    /**
     * Mobile number from the launching intent's "phone" extra; it is sent as the "mobile"
     * parameter so the server can match the code to the account.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_find_pwd2);
        resources = getResources();

        phone = getIntent().getStringExtra("phone");

        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_find_pwd_back).setOnClickListener(this);// 返回
        etCode = (EditText) findViewById(R.id.et_find_pwd_code);// 验证码
        etNewPwd1 = (EditText) findViewById(R.id.et_find_pwd_pwd1);// 新密码1
        etNewPwd2 = (EditText) findViewById(R.id.et_find_pwd_pwd2);// 新密码2
        findViewById(R.id.btn_find_pwd_save).setOnClickListener(this);// 保存
    }

    /**提交数据*/
    private void submit() {
        // All three inputs are trimmed, so whitespace-only input counts as empty and leading or
        // trailing spaces never become part of the password.
        String code = etCode.getText().toString().trim();
        String newPwd1 = etNewPwd1.getText().toString().trim();
        String newPwd2 = etNewPwd2.getText().toString().trim();

        // The checks run in order and only the first failure is reported. For example, code "1234"
        // with passwords "abc12" and "abc13" stops at the mismatch check before length is tested.
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, resources.getString(R.string.str_input_code_first), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newPwd1)) {
            Toast.makeText(this, resources.getString(R.string.str_input_new_pwd), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newPwd2)) {
            Toast.makeText(this, resources.getString(R.string.str_input_pwd_confirm), Toast.LENGTH_SHORT).show();
        } else if (!newPwd1.equals(newPwd2)) {
            Toast.makeText(this, resources.getString(R.string.str_pwd_different), Toast.LENGTH_SHORT).show();
        } else if (newPwd1.length()<7) {
            // Runs only after both passwords match: "abc123" (6 characters) is rejected, "abc1234"
            // (7) passes.
            Toast.makeText(this, resources.getString(R.string.str_pwd_length), Toast.LENGTH_SHORT).show();

        } else {
            //进行修改密码
            MyProgressDialog.dialogShow(this);
            String url = "https://www.app-server.example//index.php?controller=app&action=editpwd";
            RequestParams params = new RequestParams();
            params.put("device", "android");
            params.put("mobile", phone);
            params.put("code", code);
            params.put("newpwd", newPwd1);
            // The post is asynchronous, so submit returns at once and the handler below finishes
            // the flow; the dialog stays up until one of its callbacks hides it.
            HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String (responseBody);
                    try {
                        JSONObject object = new JSONObject(response);
                        // getString throws JSONException when "code" is missing, which falls to
                        // the catch below and shows the generic failure toast.
                        String result = object.getString("code");
                        if (null!=result && result.equals("0")) {
                            Toast.makeText(FindPwdSecondActivity.this, resources.getString(R.string.str_change_pwd_success), Toast.LENGTH_SHORT).show();
                            // Only success closes the screen; on a server-reported error the user
                            // stays on it to correct the input.
                            FindPwdSecondActivity.this.finish();
                        } else {
                            Toast.makeText(FindPwdSecondActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FindPwdSecondActivity.this, resources.getString(R.string.str_change_pwd_failed), Toast.LENGTH_SHORT).show();
                    }
                    // Sits after the try/catch, so the dialog is dismissed whether the reply
                    // succeeded, failed or could not be parsed.
                    MyProgressDialog.dialogHide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // AsyncHttpResponseHandler routes connection errors and non-2xx statuses here,
                    // so the user gets the generic failure text rather than a server message.
                    Toast.makeText(FindPwdSecondActivity.this, resources.getString(R.string.str_change_pwd_failed), Toast.LENGTH_SHORT).show();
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

            case R.id.btn_find_pwd_save:
                submit();
                break;

            default:
                break;
        }
    }
}
