/*
 * Shows the detail of one order: it fetches the order and its goods from the shop server, renders
 * them, and lets the user cancel the order or go on to pay for it. The order number and id come
 * from the launching intent and drive every request. initData posts the order lookup, parses the
 * reply into the string fields and goodsList, then calls showInfo, which rebuilds the goods rows
 * and the summary views from that shared state. A successful cancel calls initData again, so the
 * screen re-renders with the server's new status.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.bean.GoodsBean2;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.ImageLoaderUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.view.MyProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的->订单详情
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {
	private TextView tvTicketHead;
	private TextView tvPostTime;
	private TextView tvSendMethod;
	private TextView tvSendProtect;
	private TextView tvGiveTicket;
	private TextView tvOrderAccount;
	private TextView tvPayMethod;
	private TextView tvGoodsAccount;
	private TextView tvPostCost;
	private TextView tvGoodsWeight;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvNote;
	private LinearLayout llGoodsMsg;
	private LinearLayout llOption;
	
	/**
	 * Raw strings copied from the "order" object of the lookup reply; they stay null until the
	 * first successful response and are only read by showInfo.
	 */
	private String goodsAccount;
	private String postCost;
	private String payMethod;
	private String goodsWeight;
	private String orderAccount;
	private String name;
	private String phone;
	private String address;
	private String note;
	private String payStatus;
	/**
	 * Order status as sent by the server; showInfo shows the cancel/pay row only when it equals
	 * "1".
	 */
	private String status;
	
	/**
	 * order_no is the key for the lookup and the cancel; order_id is sent only on cancel and when
	 * opening the payment screen.
	 */
	private String order_no;
	private String order_id;
	
	/**
	 * Rebuilt from scratch on every lookup reply and turned into one row per entry by showInfo.
	 */
	private ArrayList<GoodsBean2> goodsList = new ArrayList<GoodsBean2>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_order_detail);
		
		order_no = getIntent().getStringExtra("order_no");
		order_id = getIntent().getStringExtra("order_id");
		
		// initUI must run first because both initData's callback and showInfo write into the views
		// it looks up; showInfo here paints the screen once before the request returns.
		initUI();
		initData();
		showInfo();
	}
	
	private void initUI(){
		findViewById(R.id.iv_order_detail_back).setOnClickListener(this);
		llGoodsMsg = (LinearLayout) findViewById(R.id.ll_order_detail_goods);
		tvGoodsAccount = (TextView) findViewById(R.id.tv_order_detail_goods_account);
		tvPostCost = (TextView) findViewById(R.id.tv_order_detail_post_cost);
		tvPayMethod = (TextView) findViewById(R.id.tv_order_detail_pay_method);
		tvGoodsWeight = (TextView) findViewById(R.id.tv_order_detail_goods_weight);
		tvOrderAccount = (TextView) findViewById(R.id.tv_order_detail_order_account);
		tvName = (TextView) findViewById(R.id.tv_order_detail_name);
		tvPhone = (TextView) findViewById(R.id.tv_order_detail_phone);
		tvAddress = (TextView) findViewById(R.id.tv_order_detail_address);
		tvPostTime = (TextView) findViewById(R.id.tv_order_detail_post_time);
		tvNote = (TextView) findViewById(R.id.tv_order_detail_note);
		tvSendMethod = (TextView) findViewById(R.id.tv_order_detail_send_method);
		tvSendProtect = (TextView) findViewById(R.id.tv_order_detail_send_protect);
		tvGiveTicket = (TextView) findViewById(R.id.tv_order_detail_ticket);
		tvTicketHead = (TextView) findViewById(R.id.tv_order_detail_ticket_head);
		llOption = (LinearLayout) findViewById(R.id.ll_order_detail_option);
		findViewById(R.id.btn_order_detail_cancel).setOnClickListener(this);
		findViewById(R.id.btn_order_detail_pay).setOnClickListener(this);
	}
	
	private void initData(){
		// The lookup is a POST carrying the device type and the order number.
		String url = "http://www.shop-server.example//index.php?controller=app&action=order_show";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("order_no", order_no);
		
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body is decoded with the platform default charset before JSON parsing.
				String result = new String(responseBody);
				try {
					JSONObject json = new JSONObject(result);
					// getJSONObject throws when the key is missing, so a reply without "result" or
					// "order" jumps to the catch and leaves earlier values and views untouched.
					JSONObject jsonResult = json.getJSONObject("result");
					if(jsonResult != null){
						JSONObject order = jsonResult.getJSONObject("order");
						if(order != null){
							goodsAccount = order.getString("payable_amount");
							postCost = order.getString("payable_freight");
							payMethod = order.getString("pay_type");
							orderAccount = order.getString("order_amount");
							name = order.getString("accept_name");
							phone = order.getString("mobile");
							address = order.getString("address");
							note = order.getString("postscript");
							payStatus = order.getString("pay_status");
							status = order.getString("status");
						}
						
						// Cleared before refilling so that a reload after a cancel does not append
						// a second copy of every goods row.
						goodsList.clear();
						JSONArray goods = jsonResult.getJSONArray("goods");
						if(goods != null){
							for (int i = 0; i < goods.length(); i++) {
								GoodsBean2 bean = new GoodsBean2();
								JSONObject goodsObject = goods.getJSONObject(i);
								bean.setId(goodsObject.getString("id"));
								bean.setOrder_id(goodsObject.getString("order_id"));
								bean.setGoods_id(goodsObject.getString("goods_id"));
								bean.setImg(goodsObject.getString("img"));
								bean.setProduct_id(goodsObject.getString("product_id"));
								bean.setGoods_price(goodsObject.getString("goods_price"));
								bean.setReal_price(goodsObject.getString("real_price"));
								bean.setGoods_nums(goodsObject.getString("goods_nums"));
								bean.setGoods_weight(goodsObject.getString("goods_weight"));
								bean.setGoods_array(goodsObject.getString("goods_array"));
								bean.setIs_send(goodsObject.getString("is_send"));
								bean.setIs_checkout(goodsObject.getString("is_checkout"));
								bean.setDelivery_id(goodsObject.getString("delivery_id"));
								
								goodsList.add(bean);
							}
						}
						
						// Re-render only after both the order fields and the goods list have been
						// replaced.
						showInfo();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Hides the shared progress dialog so that a failed reload after a cancel does not
				// leave it showing.
				MyProgressDialog.dialogHide();
			}
		});
	}
	
	private void showInfo(){
		// Old rows are dropped so the container always mirrors goodsList exactly, even when
		// showInfo runs more than once.
		llGoodsMsg.removeAllViews();
		//显示商品信息
		for (GoodsBean2 bean : goodsList) {
			View itemView = LayoutInflater.from(this).inflate(R.layout.item_order_detail_goods, null);
			ImageView ivGoodPic = (ImageView) itemView.findViewById(R.id.iv_item_order_detail_goods);
			TextView tvGoodName = (TextView) itemView.findViewById(R.id.tv_item_order_detail_goods_name);
			TextView tvGoodAmount = (TextView) itemView.findViewById(R.id.tv_item_order_detail_goods_amount);
			TextView tvGoodMoney = (TextView) itemView.findViewById(R.id.tv_item_order_detail_goods_money);
			
			// The image field is a path relative to the server host and is appended to it.
			ImageLoaderUtil.DisplayImage("http://www.shop-server.example/" + bean.getImg(), ivGoodPic, 0);
			
			// goods_array is itself a JSON string whose "name" gives the goods title; if it does
			// not parse, the name view keeps its layout text and the row is still added.
			String arrayString = bean.getGoods_array();
			if(arrayString != null){
				try {
					JSONObject arrayJson = new JSONObject(arrayString);
					tvGoodName.setText(arrayJson.getString("name"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			tvGoodAmount.setText(bean.getGoods_nums());
			// Line total is real price times quantity with one decimal, e.g. "12.34" and "2" give
			// 24.68, shown as "￥24.7".
			tvGoodMoney.setText("￥" + new DecimalFormat("#####0.0").format(Double.parseDouble(bean.getReal_price()) * Integer.parseInt(bean.getGoods_nums())));
			
			llGoodsMsg.addView(itemView);
		}
		
		tvGoodsAccount.setText("￥" + goodsAccount);
		tvPostCost.setText("￥" + postCost);
		// Known payment-type codes are mapped to display labels; any other value, including null,
		// shows an empty label.
		if("6".equals(payMethod)){
			tvPayMethod.setText("支付宝");
		}else if("9".equals(payMethod)){
			tvPayMethod.setText("微信支付");
		}else if("1".equals(payMethod)){
			tvPayMethod.setText("余额支付");
		}else if("2".equals(payMethod)){
			tvPayMethod.setText("现金支付");
		}else{
			tvPayMethod.setText("");
		}
		tvOrderAccount.setText("￥" + orderAccount);
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(address);
		tvNote.setText(note);
		
		// Only status "1" shows the option row holding the cancel and pay buttons; any other
		// status hides it.
		if("1".equals(status)){
			llOption.setVisibility(View.VISIBLE);
		}else{
			llOption.setVisibility(View.GONE);
		}
	}
	
	private void cancelOrder(){
		// The dialog shown here is hidden in both callbacks, in the finally block on the success
		// path, so a malformed reply cannot leave it on screen.
		MyProgressDialog.dialogShow(this);
		String url = "http://www.shop-server.example//index.php?controller=app&action=cancelorder";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		// The user id comes from shared preferences and is sent together with both order
		// identifiers.
		params.put("uid", SharedPreUtils.getString("uid"));
		params.put("orderid", order_id);
		params.put("orderno", order_no);
		
		HttpClientUtil.getInstance(this).post(this, url, params, 
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject json = new JSONObject(result);
							String code = json.getString("code");
							// A code of "0" means the cancel succeeded, and initData then reloads
							// the order so the new status hides the buttons; any other code shows
							// the server's "message" text.
							if(code != null && code.equals("0")){
								Toast.makeText(OrderDetailActivity.this, "订单取消成功", Toast.LENGTH_SHORT).show();
								initData();
							}else{
								Toast.makeText(OrderDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally{
							MyProgressDialog.dialogHide();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(OrderDetailActivity.this, "订单取消失败", Toast.LENGTH_SHORT).show();
						MyProgressDialog.dialogHide();
					}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_order_detail_back:// 返回
			finish();
			break;
		case R.id.btn_order_detail_cancel://取消订单
			cancelOrder();
			break;
		case R.id.btn_order_detail_pay://付款
			// Payment happens on SettleAccountActivity, which receives the same two identifiers
			// this screen was opened with.
			Intent intent = new Intent(this, SettleAccountActivity.class);
			intent.putExtra("order_no", order_no);
			intent.putExtra("order_id", order_id);
			startActivity(intent);
			break;
		}
	}
}
