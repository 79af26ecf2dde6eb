/*
 * Confirms logout: the exit button sets is_login to false in SharedPreferences, empties the shared
 * goods and address lists in StaticValues, shows a toast and closes, while the back icon only
 * closes.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.constant.StaticValues;
import com.brabevel.util.SharedPreUtils;

/**
 * 注销
 */
public class LogoutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_logout);

        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_logout_back).setOnClickListener(this);
        findViewById(R.id.btn_logout_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_logout_back:
                this.finish();
                break;

            case R.id.btn_logout_exit:
                //清除登陆状态
                SharedPreUtils.putBoolean("is_login", false);
                // These lists are static and shared across screens, so they are emptied together
                // with the login flag to drop the logged-out user's cached goods and addresses.
                StaticValues.myGoodsList.clear();
                StaticValues.addressList.clear();
                Toast.makeText(this, "注销成功", Toast.LENGTH_SHORT).show();
                this.finish();
                break;

            default:
                break;
        }
    }
}
