/*
 * Signs a user in with phone number and password. It only sends the request after both fields are
 * filled and the agreement icon is ticked. On a code "0" reply it writes the returned profile and
 * an is_login flag through SharedPreUtils, the shared state that other screens such as
 * LogoutActivity read or reset. The same screen opens password recovery, the agreement article and
 * registration. A completed registration returns the new phone and password, which are filled in
 * and submitted automatically.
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
import android.widget.ImageView;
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
 * 登陆
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    // 手机号
    private EditText etAccount;

    // 密码
    private EditText etPwd;

    /**
     * Starts true, so login is allowed until the user taps the agreement icon; onClick flips it
     * and swaps the icon to match.
     */
    private boolean isAgree=true;// 是否同意

    // 是否同意
    private ImageView ivAgreement;

    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        resources = getResources();
        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_login_back).setOnClickListener(this);// 退出
        etAccount = (EditText) findViewById(R.id.et_login_phone);// 手机号
        etPwd = (EditText) findViewById(R.id.et_login_pwd);//密码
        findViewById(R.id.tv_login_forget_pwd).setOnClickListener(this);//忘记密码

        ivAgreement = (ImageView) findViewById(R.id.iv_login_agree);//是否同意
        ivAgreement.setOnClickListener(this);
        findViewById(R.id.tv_login_agreement).setOnClickListener(this);// 《服务条款》

        findViewById(R.id.btn_login_login).setOnClickListener(this);// 登录
        findViewById(R.id.btn_login_register).setOnClickListener(this);//注册
    }


    /**登陆*/
    private void login() {
        // Trimmed, so input made only of spaces fails the emptiness checks below.
        String account = etAccount.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();

        // Checked in this order and only the first failure is shown; an unticked agreement is
        // reported only when both fields are filled.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, resources.getString(R.string.str_input_phone_first), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, resources.getString(R.string.str_input_pwd_first), Toast.LENGTH_SHORT).show();
        } else if (!isAgree) {
            Toast.makeText(this, resources.getString(R.string.str_read_agreement_first), Toast.LENGTH_SHORT).show();
        } else {
            // 进行登陆
            MyProgressDialog.dialogShow(this);
            String url = "https://www.app-server.example//index.php?controller=app&action=login";
            RequestParams params = new RequestParams();
            params.put("device", "android");
            params.put("mobile", account);
            params.put("pwd", pwd);
            // Asynchronous; the dialog shown above is hidden by whichever callback runs.
            HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String (responseBody);
                    try {
                        JSONObject object = new JSONObject(response);
                        // A missing "code" or "result" throws JSONException and ends in the catch,
                        // which shows the generic login-failed toast.
                        String result = object.getString("code");
                        if (null!=result && result.equals("0")) {
                            JSONObject infoObject = object.getJSONObject("result");
                            if (null!=infoObject) {
                                // Profile values are stored under fixed keys that other screens
                                // read, so renaming a key here must be matched where it is read;
                                // is_login is written last.
                                SharedPreUtils.putString("phone", infoObject.getString("mobile"));
                                SharedPreUtils.putString("head_img", infoObject.getString("head_ico"));
                                SharedPreUtils.putString("uid", infoObject.getString("user_id"));
                                // Seeds the cached account balance from the login reply.
                                SharedPreUtils.putString("account_balance",infoObject.getString("balance"));//初始化账户余额
                                SharedPreUtils.putBoolean("is_login", true);
                                Toast.makeText(LoginActivity.this, resources.getString(R.string.str_login_success), Toast.LENGTH_SHORT).show();
                                MyProgressDialog.dialogHide();
                                LoginActivity.this.finish();
                            }
                        } else {
                            // For non-zero codes the server's "message" text is shown as is, and
                            // the screen stays open for another try.
                            Toast.makeText(LoginActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, resources.getString(R.string.str_login_failed), Toast.LENGTH_SHORT).show();
                    }
                    // Runs on every path through the try/catch, so the dialog is closed whatever
                    // the reply held.
                    MyProgressDialog.dialogHide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(LoginActivity.this, resources.getString(R.string.str_login_failed), Toast.LENGTH_SHORT).show();
                    MyProgressDialog.dialogHide();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_back:
                finish();
                break;

            case R.id.tv_login_forget_pwd://忘记密码
                // Opens the first step of password recovery.
                Intent forgetPwdIntent = new Intent(this, FindPwdFirstActivity.class);
                startActivity(forgetPwdIntent);
                break;

            case R.id.iv_login_agree:
                // Each tap inverts the flag and picks the icon matching its new value, so icon and
                // flag stay in step.
                isAgree = !isAgree;// 切换是否同意
                if (isAgree) {
                    ivAgreement.setImageResource(R.drawable.btn_agree);
                } else {
                    ivAgreement.setImageResource(R.drawable.select_f);
                }
                break;

            case R.id.tv_login_agreement:
                // MenuInfoActivity maps id 7 to the agreement-and-policy title and appends it to
                // its article request.
                Intent agreementIntent = new Intent(this, MenuInfoActivity.class);
                agreementIntent.putExtra("id", 7);
                startActivity(agreementIntent);// 打开注册协议界面
                break;

            case R.id.btn_login_login:
                login();
                break;

            case R.id.btn_login_register:
                Intent intent = new Intent(this, RegisterActivity.class);
                // Request code 1 is what onActivityResult checks to recognise the registration
                // result.
                startActivityForResult(intent, 1);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 1; any other result, such as the user
        // backing out of registration, is ignored.
        if (requestCode==1 && resultCode==1) {
            String phone = data.getStringExtra("phone");
            String pwd = data.getStringExtra("pwd");
            etAccount.setText(phone);
            etPwd.setText(pwd);
            // Auto-login goes through the same checks as a manual tap, so an unticked agreement
            // still stops it with a toast.
            login();
        }
    }
}
