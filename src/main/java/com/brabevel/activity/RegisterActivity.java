/*
 * Registers an account by phone number. One button asks the server to send a code, and another
 * validates the form and posts mobile, code and password. Both requests check the phone with
 * RexUtil.checkMobile first and show a progress dialog during the call. On a code "0" register
 * reply, the phone and password go back to the caller with resultCode 1 and the screen closes.
 * Other codes show the server's message, and request failures show a string resource.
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

/**
 * 注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate; every toast text here is read through it, so it must exist before any tap
     * is handled.
     */
    private Resources resources;

    // 手机号
    private EditText etPhone;

    // 验证码
    private EditText etCode;

    // 密码
    private EditText etPwd;

    // 确认密码
    private EditText etPwdAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        resources = getResources();
        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_register_back).setOnClickListener(this);// 返回
        etPhone = (EditText) findViewById(R.id.et_register_phone);// 手机号
        etCode = (EditText) findViewById(R.id.et_register_code);// 验证码
        findViewById(R.id.btn_register_get_code).setOnClickListener(this);// 获取验证码
        etPwd = (EditText) findViewById(R.id.et_register_pwd);// 密码
        etPwdAgain = (EditText) findViewById(R.id.et_register_pwd_again);// 确认密码
        // Both buttons share onClick; the fields are read only when a button is tapped, not as the
        // user types.
        findViewById(R.id.btn_register_register).setOnClickListener(this);// 注册
    }

    /**获取验证码*/
    private void getCode() {
        // Checked in order, empty first and then RexUtil.checkMobile, so an empty field gets the
        // "enter phone" message rather than "invalid phone".
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, resources.getString(R.string.str_input_phone_first), Toast.LENGTH_SHORT).show();
        } else if (!RexUtil.checkMobile(phone)) {
            Toast.makeText(this, resources.getString(R.string.str_input_phone_correct), Toast.LENGTH_SHORT).show();
        } else {
            MyProgressDialog.dialogShow(this);
            String url = "http://www.app-server.example//index.php?controller=app&action=sendCode";
            RequestParams params = new RequestParams();
            params.put("device", "android");
            params.put("mobile", phone);
            // type 1: verification code for registration
            params.put("type", 1);
            HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(response);
                        String code = object.getString("code");
                        if (null != code && code.equals("0")) {
                            // The reply carries nothing the screen keeps; the code reaches the app
                            // only when the user types it into etCode for register.
                            Toast.makeText(RegisterActivity.this, resources.getString(R.string.str_get_code_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RegisterActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hidden after success, an error code or a JSONException alike, so the dialog
                    // does not stay up after a reply.
                    MyProgressDialog.dialogHide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Called for request errors and error HTTP statuses; the text comes from a
                    // resource, not from the reply.
                    Toast.makeText(RegisterActivity.this, resources.getString(R.string.str_get_code_failed), Toast.LENGTH_SHORT).show();
                    MyProgressDialog.dialogHide();
                }
            });
        }
    }

    /**注册*/
    private void register() {
        // phone and pwd are final because the response callback puts them into the result intent.
        final String phone = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        // Password fields are trimmed too, so surrounding spaces are dropped before comparison and
        // sending.
        final String pwd = etPwd.getText().toString().trim();
        String pwdAgain = etPwdAgain.getText().toString().trim();

        // Checks run top to bottom and stop at the first failure with one toast: empty phone, bad
        // phone, empty code, empty password, empty confirmation, mismatch, then length.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, resources.getString(R.string.str_input_phone_first), Toast.LENGTH_SHORT).show();
        } else if (!RexUtil.checkMobile(phone)) {
            Toast.makeText(this, resources.getString(R.string.str_input_phone_correct), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, resources.getString(R.string.str_input_code_first), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, resources.getString(R.string.str_input_pwd_first), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwdAgain)) {
            Toast.makeText(this, resources.getString(R.string.str_input_pwd_confirm), Toast.LENGTH_SHORT).show();
        } else if (!pwd.equals(pwdAgain)) {
            Toast.makeText(this, resources.getString(R.string.str_pwd_different), Toast.LENGTH_SHORT).show();
        } else if (pwd.length() < 7) {
            Toast.makeText(this, resources.getString(R.string.str_pwd_length), Toast.LENGTH_SHORT).show();
        } else {
            MyProgressDialog.dialogShow(this);
            String url = "https://www.app-server.example//index.php?controller=app&action=register";
            RequestParams params = new RequestParams();
            params.put("device", "android");
            params.put("mobile", phone);
            params.put("code", code);
            params.put("pwd", pwd);
            HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(response);
                        String result = object.getString("code");
                        // A reply without a code field throws JSONException, so neither toast
                        // appears and only the dialog is hidden.
                        if (null != result && result.equals("0")) {
                            Toast.makeText(RegisterActivity.this, resources.getString(R.string.str_register_success), Toast.LENGTH_SHORT).show();
                            // 返回登录界面并自动登录
                            Intent data = new Intent();
                            data.putExtra("phone", phone);
                            data.putExtra("pwd", pwd);
                            // The caller receives resultCode 1 with phone and pwd extras in
                            // onActivityResult; leaving by the back icon sets no result.
                            setResult(1, data);
                            MyProgressDialog.dialogHide();
                            // finish only schedules closing, so execution still continues to the
                            // dialogHide call after the try block.
                            RegisterActivity.this.finish();
                        } else {
                            Toast.makeText(RegisterActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MyProgressDialog.dialogHide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(RegisterActivity.this, resources.getString(R.string.str_register_failed), Toast.LENGTH_SHORT).show();
                    MyProgressDialog.dialogHide();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_register_back:
                finish();
                break;

            case R.id.btn_register_get_code:
                getCode();
                break;

            case R.id.btn_register_register:
                register();
                break;

            default:
                break;
        }
    }
}
