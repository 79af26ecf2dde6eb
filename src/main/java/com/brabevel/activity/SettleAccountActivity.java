/*
 * Pays for one order, identified by order_no and order_id from the intent. onCreate starts two
 * independent requests: requestOrder fetches the order amount and requestBalance fetches the
 * account balance. Each callback sets its loaded flag and calls showNeedPay, which waits until
 * both flags are set, so the shortfall is drawn by whichever reply arrives last. pay also waits
 * for both flags. It then sends "1" when the balance covers the amount, or otherwise the rest type
 * chosen through selectPayType; on success it broadcasts payment_success and closes.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.view.MyProgressDialog;

import java.util.Locale;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结算（订单支付）
 * 先用账户余额支付，余额不足的部分用现金、支付宝或微信支付
 */
public class SettleAccountActivity extends Activity implements View.OnClickListener {

    /**
     * Read once in onCreate before initUI displays it, and sent with both the order lookup and the
     * payment.
     */
    private String order_no;

    private String order_id;

    private TextView tvAmount;

    private TextView tvBalance;

    private LinearLayout llNeedPay;

    private TextView tvNeedPay;

    private ImageView ivCash;

    private ImageView ivAlipay;

    private ImageView ivWechat;

    // 订单金额
    private double amount;

    // 账户余额
    private double balance;

    /**
     * Set only when its reply parses and never reset, so a failed request leaves pay refusing with
     * the "please wait" toast until the screen is reopened.
     */
    private boolean amountLoaded = false;

    /**
     * Follows the same rule for the balance reply; it stays false if requestBalance fails or the
     * reply has no result object.
     */
    private boolean balanceLoaded = false;

    // 余额不足时剩余部分的支付方式 2现金 6支付宝 9微信
    private String restPayType = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settle_account);

        order_no = getIntent().getStringExtra("order_no");
        order_id = getIntent().getStringExtra("order_id");

        initUI();
        // The two requests run concurrently and may finish in either order; only requestOrder
        // shows the progress dialog, so the dialog can close while the balance is still loading.
        requestOrder();
        requestBalance();
    }

    private void initUI() {
        findViewById(R.id.iv_settle_account_back).setOnClickListener(this);// 返回
        TextView tvOrderNumber = (TextView) findViewById(R.id.tv_settle_account_order_number);// 订单号
        tvOrderNumber.setText(order_no);
        tvAmount = (TextView) findViewById(R.id.tv_settle_account_amount);// 支付金额
        tvBalance = (TextView) findViewById(R.id.tv_settle_account_balance);// 账户余额
        llNeedPay = (LinearLayout) findViewById(R.id.ll_settle_account_need_pay);// 还需支付
        tvNeedPay = (TextView) findViewById(R.id.tv_settle_account_need_pay);

        findViewById(R.id.ll_setele_account_cash).setOnClickListener(this);// 现金支付
        findViewById(R.id.ll_setele_account_alipay).setOnClickListener(this);// 支付宝
        findViewById(R.id.ll_setele_account_wechat).setOnClickListener(this);// 微信
        ivCash = (ImageView) findViewById(R.id.iv_setele_account_cash);
        ivAlipay = (ImageView) findViewById(R.id.iv_setele_account_alipay);
        ivWechat = (ImageView) findViewById(R.id.iv_setele_account_wechat);

        findViewById(R.id.btn_settle_account_confirm).setOnClickListener(this);// 确认支付

        // Starts with "2", the code the cash row sets, so a shortfall has a channel even if the
        // user never taps one.
        selectPayType("2");
    }

    /**订单金额*/
    private void requestOrder() {
        MyProgressDialog.dialogShow(this);
        String url = "http://www.app-server.example//index.php?controller=app&action=order_show";
        RequestParams params = new RequestParams();
        params.put("device", "android");
        params.put("order_no", order_no);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    if (null != code && code.equals("0")) {
                        // Expects result.order.order_amount; a missing level throws JSONException
                        // and leaves amountLoaded false. An amount that does not parse becomes 0
                        // through parseMoney but still counts as loaded.
                        JSONObject order = object.getJSONObject("result").getJSONObject("order");
                        amount = parseMoney(order.getString("order_amount"));
                        amountLoaded = true;
                        tvAmount.setText("￥" + formatMoney(amount));
                        showNeedPay();
                    } else {
                        Toast.makeText(SettleAccountActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MyProgressDialog.dialogHide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SettleAccountActivity.this, "获取订单信息失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    /**账户余额*/
    private void requestBalance() {
        String url = "http://www.app-server.example//index.php?controller=app&action=account_log";
        RequestParams params = new RequestParams();
        params.put("device", "android");
        params.put("uid", SharedPreUtils.getString("uid"));
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(response);
                    // Unlike the other replies, code is not checked here: any reply with a result
                    // object counts, and its balance is also saved under account_balance, which
                    // RechargeActivity displays.
                    JSONObject result = object.optJSONObject("result");
                    if (null != result) {
                        String strBalance = result.getString("balance");
                        SharedPreUtils.putString("account_balance", strBalance);
                        balance = parseMoney(strBalance);
                        balanceLoaded = true;
                        tvBalance.setText("￥" + formatMoney(balance));
                        showNeedPay();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SettleAccountActivity.this, "获取账户余额失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**余额不足时显示还需支付的金额*/
    private void showNeedPay() {
        // Both values must be in before the comparison means anything; the first reply returns
        // here and the second one does the work.
        if (!amountLoaded || !balanceLoaded) {
            return;
        }
        // For example, amount 120.0 and balance 80.0 show "￥40.0" still due, while a balance of
        // 150.0 hides the row.
        if (balance >= amount) {
            llNeedPay.setVisibility(View.GONE);
        } else {
            llNeedPay.setVisibility(View.VISIBLE);
            tvNeedPay.setText("￥" + formatMoney(amount - balance));
        }
    }

    /**选择剩余部分的支付方式*/
    private void selectPayType(String type) {
        restPayType = type;
        // Exactly one of the three icons shows selected for "2", "6" or "9".
        ivCash.setImageResource("2".equals(type) ? R.drawable.select_t : R.drawable.select_f);
        ivAlipay.setImageResource("6".equals(type) ? R.drawable.select_t : R.drawable.select_f);
        ivWechat.setImageResource("9".equals(type) ? R.drawable.select_t : R.drawable.select_f);
    }

    /**确认支付*/
    private void pay() {
        // Blocks payment until both replies are in, because the pay_type choice below compares
        // them.
        if (!amountLoaded || !balanceLoaded) {
            Toast.makeText(this, "正在获取订单信息，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // 余额足够时全部用余额支付
        String payType = balance >= amount ? "1" : restPayType;

        // With balance 150.0 and amount 120.0, payType is "1" and the rest choice is ignored; with
        // balance 80.0, it is whatever selectPayType last stored, such as "6" after tapping the
        // Alipay row.
        MyProgressDialog.dialogShow(this);
        String url = "http://www.app-server.example//index.php?controller=app&action=payorder";
        RequestParams params = new RequestParams();
        params.put("device", "android");
        params.put("uid", SharedPreUtils.getString("uid"));
        params.put("order_id", order_id);
        params.put("order_no", order_no);
        params.put("pay_type", payType);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    if (null != code && code.equals("0")) {
                        JSONObject result = object.optJSONObject("result");
                        if (null != result) {
                            // The returned balance is only saved; the screen closes right after,
                            // so tvBalance is not updated.
                            SharedPreUtils.putString("account_balance", result.getString("balance"));
                        }
                        Toast.makeText(SettleAccountActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // 发送支付成功的广播
                        sendBroadcast(new Intent("payment_success"));
                        // Hidden before finish; control then continues to the dialogHide call
                        // after the try block.
                        MyProgressDialog.dialogHide();
                        finish();
                    } else {
                        Toast.makeText(SettleAccountActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MyProgressDialog.dialogHide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SettleAccountActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    /**
     * Any parse failure, including a null or empty string, yields 0, so a bad amount or balance
     * shows as "￥0.0" instead of stopping the flow.
     */
    private double parseMoney(String money) {
        try {
            return Double.parseDouble(money);
        } catch (Exception e) {
            return 0;
        }
    }

    private String formatMoney(double money) {
        // Uses one decimal place with Locale.CHINA, so the separator is a dot: 12.34 becomes
        // "12.3" and 5 becomes "5.0".
        return String.format(Locale.CHINA, "%.1f", money);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_settle_account_back:
                finish();
                break;

            case R.id.ll_setele_account_cash:
                selectPayType("2");
                break;

            case R.id.ll_setele_account_alipay:
                selectPayType("6");
                break;

            case R.id.ll_setele_account_wechat:
                selectPayType("9");
                break;

            case R.id.btn_settle_account_confirm:
                pay();
                break;

            default:
                break;
        }
    }
}
