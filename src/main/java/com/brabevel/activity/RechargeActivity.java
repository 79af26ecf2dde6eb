/*
 * Lets the user pick a top-up amount and a payment channel, then posts a recharge request. Taps on
 * the six amount buttons go through selectMoney, which stores the chosen index and highlights that
 * button; the last button also reveals a free-entry field. The two channel rows call
 * selectPayType, which stores the channel code and toggles their check icons. recharge reads both
 * values, validates the amount, and posts uid, money and pay_type. On success it saves and shows
 * the new balance.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
 * 充值
 */
public class RechargeActivity extends Activity implements View.OnClickListener {

    private Resources resources;

    // 账户余额
    private TextView tvBalance;

    // 充值金额按钮 100 200 300 500 1000 其他
    private Button[] btnMoneys;

    /**
     * Matches btnMoneys by index; the trailing 0 is never sent, because index 5 makes recharge
     * read the typed amount instead.
     */
    private int[] moneys = {100, 200, 300, 500, 1000, 0};

    // 选中的金额按钮 -1未选
    private int selected = -1;

    private LinearLayout llOther;

    private EditText etOther;

    private ImageView ivAlipay;

    private ImageView ivWechat;

    // 支付方式 6支付宝 9微信
    private String payType = "6";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recharge);
        resources = getResources();
        initUI();
    }

    private void initUI() {
        findViewById(R.id.iv_recharge_back).setOnClickListener(this);// 返回
        tvBalance = (TextView) findViewById(R.id.tv_recharge_balance);// 账户余额
        // Shows the balance last saved under account_balance; this screen refreshes it only after
        // a successful recharge.
        tvBalance.setText(SharedPreUtils.getString("account_balance") + "元");

        btnMoneys = new Button[] {
                (Button) findViewById(R.id.btn_recharge_100),
                (Button) findViewById(R.id.btn_recharge_200),
                (Button) findViewById(R.id.btn_recharge_300),
                (Button) findViewById(R.id.btn_recharge_500),
                (Button) findViewById(R.id.btn_recharge_1000),
                (Button) findViewById(R.id.btn_recharge_other)};
        // Every amount button goes to the shared onClick, which maps its id to the index passed to
        // selectMoney.
        for (Button button : btnMoneys) {
            button.setOnClickListener(this);
        }

        llOther = (LinearLayout) findViewById(R.id.ll_recharge_other_balance);// 其他金额
        etOther = (EditText) findViewById(R.id.et_recharge_other_balance);

        findViewById(R.id.ll_recharge_alipay).setOnClickListener(this);// 支付宝
        ivAlipay = (ImageView) findViewById(R.id.iv_recharge_alipay);
        findViewById(R.id.ll_recharge_wechat).setOnClickListener(this);// 微信
        ivWechat = (ImageView) findViewById(R.id.iv_recharge_wechat);

        findViewById(R.id.btn_recharge_recharge_now).setOnClickListener(this);// 立即充值

        // Preselects "6", the code the Alipay row sets, so one icon starts checked; the amount
        // starts unselected at -1.
        selectPayType("6");
    }

    /**选择充值金额*/
    private void selectMoney(int index) {
        // selected is the only state recharge checks; the colours and llOther visibility are
        // display only. For example, index 2 turns the third button red, the rest black, and hides
        // the free-entry row.
        selected = index;
        for (int i = 0; i < btnMoneys.length; i++) {
            if (i == index) {
                btnMoneys[i].setTextColor(resources.getColor(R.color.red_theme));
            } else {
                btnMoneys[i].setTextColor(resources.getColor(R.color.black));
            }
        }
        if (index == btnMoneys.length - 1) {
            llOther.setVisibility(View.VISIBLE);
        } else {
            llOther.setVisibility(View.GONE);
        }
    }

    /**选择支付方式*/
    private void selectPayType(String type) {
        payType = type;
        // Each icon checks its own code, so exactly one shows selected for "6" or "9".
        ivAlipay.setImageResource("6".equals(type) ? R.drawable.select_t : R.drawable.select_f);
        ivWechat.setImageResource("9".equals(type) ? R.drawable.select_t : R.drawable.select_f);
    }

    /**立即充值*/
    private void recharge() {
        String money;
        if (selected < 0) {
            Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
            return;
        } else if (selected == btnMoneys.length - 1) {
            // The trimmed text is sent as typed, not the parsed double. Unparseable text becomes
            // 0, so a single check rejects it: "abc" and "-3" fail value > 0, and "" fails
            // isEmpty.
            money = etOther.getText().toString().trim();
            double value = 0;
            try {
                value = Double.parseDouble(money);
            } catch (NumberFormatException e) {
                value = 0;
            }
            // Writing !(value > 0) instead of value <= 0 also rejects NaN, which
            // Double.parseDouble returns for "NaN".
            if (TextUtils.isEmpty(money) || !(value > 0)) {
                Toast.makeText(this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Preset amounts are sent as whole numbers; for example, index 3 sends "500".
            money = moneys[selected] + "";
        }

        MyProgressDialog.dialogShow(this);
        String url = "http://www.app-server.example//index.php?controller=app&action=recharge";
        RequestParams params = new RequestParams();
        params.put("device", "android");
        params.put("uid", SharedPreUtils.getString("uid"));
        params.put("money", money);
        params.put("pay_type", payType);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    if (null != code && code.equals("0")) {
                        // Only a code "0" reply with a result object updates the balance, which is
                        // both saved for the next initUI and shown here. A result without balance
                        // throws JSONException and skips the success toast.
                        JSONObject result = object.optJSONObject("result");
                        if (null != result) {
                            String balance = result.getString("balance");
                            SharedPreUtils.putString("account_balance", balance);
                            tvBalance.setText(balance + "元");
                        }
                        Toast.makeText(RechargeActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RechargeActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, an error code or a JSONException alike, so the dialog
                // does not stay up after a reply.
                MyProgressDialog.dialogHide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(RechargeActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each amount button id maps to its position in the btnMoneys array built in initUI; keep
        // the two orders in step.
        switch (v.getId()) {
            case R.id.iv_recharge_back:
                finish();
                break;

            case R.id.btn_recharge_100:
                selectMoney(0);
                break;

            case R.id.btn_recharge_200:
                selectMoney(1);
                break;

            case R.id.btn_recharge_300:
                selectMoney(2);
                break;

            case R.id.btn_recharge_500:
                selectMoney(3);
                break;

            case R.id.btn_recharge_1000:
                selectMoney(4);
                break;

            case R.id.btn_recharge_other:
                selectMoney(5);
                break;

            case R.id.ll_recharge_alipay:
                selectPayType("6");
                break;

            case R.id.ll_recharge_wechat:
                selectPayType("9");
                break;

            case R.id.btn_recharge_recharge_now:
                recharge();
                break;

            default:
                break;
        }
    }
}
