/*
 * Builds an order from the cart items marked selected in StaticValues.myGoodsList, with a delivery
 * address, a coupon and a note, then submits it. On creation it fetches the user's addresses into
 * StaticValues.addressList and preselects the default one. The address and coupon rows open picker
 * screens whose results come back through onActivityResult under request codes 1, 2 and 3.
 * couponValue is shared by both coupon kinds, and picking either kind clears the other's ID, so
 * the total reflects one discount. A successful submission removes the ordered items from the
 * local cart store and then either broadcasts "payment_success" or opens SettleAccountActivity for
 * payment.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.bean.AddressBean;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.db.CartGoodsController;
import com.brabevel.util.HttpClientUtil;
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
 * 确认订单界面
 */
public class ConfirmOrderActivity extends Activity implements View.OnClickListener {
	private Resources resources;

	private TextView tvAddress;
	private TextView tvCoupon;
	private TextView tvCouponSeller;
	private TextView tvAmount;
	private EditText etNote;

	/**
	 * Null until the address list loads with a default entry or the user picks one; submitOrder
	 * refuses to send while it is null.
	 */
	private AddressBean mAddressBean; // 收货地址

	private String couponID; // 平台优惠券ID
	private String couponSellerID; // 商家优惠券ID

	/**
	 * Discount amount, as a decimal string, of whichever coupon was chosen last; calculate treats
	 * null or empty as "0".
	 */
	private String couponValue; // 优惠券
	/**
	 * Reset to zero at the start of each calculate call, so nothing carries over between calls.
	 */
	double totalPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_confirm_order);

		resources = getResources();

		initUI();
		requestMyAddress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing focus and hiding the keyboard keeps the note field from reopening the soft
		// keyboard when the user returns from a picker; calculate then refreshes the total for the
		// current selection and coupon.
		etNote.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
		calculate();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		findViewById(R.id.iv_confirm_order_back).setOnClickListener(this);
		findViewById(R.id.ll_confirm_order_address).setOnClickListener(this);
		findViewById(R.id.ll_confirm_order_coupon).setOnClickListener(this);
		findViewById(R.id.ll_confirm_order_coupon_seller).setOnClickListener(
				this);
		findViewById(R.id.btn_confirm_order_confirm).setOnClickListener(this);
		tvAddress = (TextView) findViewById(R.id.tv_confirm_order_address);
		tvCoupon = (TextView) findViewById(R.id.tv_confirm_order_coupon);
		tvCouponSeller = (TextView) findViewById(R.id.tv_confirm_order_coupon_seller);
		tvAmount = (TextView) findViewById(R.id.tv_confirm_order_amount);
		etNote = (EditText) findViewById(R.id.et_confirm_order_note);
	}

	/**
	 * Example: selected items priced 12.5 x 2 and 8.0 x 1 give 33.0; a coupon of "5" leaves 28.0,
	 * shown as "￥28.0". Items not marked selected are skipped.
	 */
	private void calculate() {
		totalPrice = 0;// 总价
		for (CartGoodsDao goodsDao : StaticValues.myGoodsList) {
			if (goodsDao.isSelected()) {
				totalPrice += (goodsDao.getPrice() * goodsDao.getNumber());
			}
		}
		// A missing coupon is stored back as "0", so couponValue is non-null after this call.
		if (TextUtils.isEmpty(couponValue))
			couponValue = "0";
		totalPrice -= Double.parseDouble(couponValue);
		// A coupon larger than the subtotal, or an empty selection, shows "￥0.0" instead of a
		// negative amount; totalPrice itself keeps the negative value.
		if(totalPrice>0){
			// The pattern keeps exactly one decimal digit, so 19.96 is displayed as "20.0".
			DecimalFormat df=new  DecimalFormat("#####0.0");  
			tvAmount.setText("￥" + df.format(totalPrice));
			
		}else{
			tvAmount.setText("￥0.0");
		}
	}

	/**
	 * 显示选择的地址
	 */
	private void showAddress() {
		// Both a missing selection and an address without text fall back to the "choose address"
		// prompt.
		if (mAddressBean != null) {
			if (mAddressBean.getAddress() != null) {
				tvAddress.setText(mAddressBean.getAddress());
			} else {
				tvAddress.setText(resources
						.getString(R.string.str_choose_address2));
			}
		} else {
			tvAddress.setText(resources.getString(R.string.str_choose_address2));
		}
	}

	/**
	 * 获取用户的所有地址
	 */
	private void requestMyAddress() {
		String url = "https://www.mall.example//index.php?controller=app&action=address";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		HttpClientUtil.getInstance(ConfirmOrderActivity.this).post(ConfirmOrderActivity.this, url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String string = new String(responseBody);
				JSONObject info = null;
				try {
					info = new JSONObject(string);
					// optJSONArray gives null when "result" is absent or not an array, and the
					// shared list is then left as it was.
					JSONArray jsonArray = info.optJSONArray("result");
					if (jsonArray != null) {
						// The shared list is replaced rather than appended to, so repeated loads
						// don't duplicate entries; onActivityResult later resolves picked ids
						// against this same list.
						StaticValues.addressList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray
									.getJSONObject(i);
							AddressBean addressBean = new AddressBean();
							addressBean.setId(jsonObject
									.getString("id"));
							addressBean.setUser_id(jsonObject
									.getString("user_id"));
							addressBean.setAccept_name(jsonObject
									.getString("accept_name"));
							addressBean.setProvince_id(jsonObject
									.getString("province"));
							addressBean.setCity_id(jsonObject
									.getString("city"));
							addressBean.setArea_id(jsonObject
									.getString("area"));
							addressBean.setAddress(jsonObject
									.getString("address"));
							addressBean.setPhone(jsonObject
									.getString("mobile"));
							addressBean.setIsDefault(jsonObject
									.getString("default"));
							// IsCurrent is filled from the same "default" field as IsDefault.
							addressBean.setIsCurrent(jsonObject
									.getString("default"));
							addressBean.setProvince_name(jsonObject
									.getString("province_name"));
							addressBean.setCity_name(jsonObject
									.getString("city_name"));
							addressBean.setArea_name(jsonObject
									.getString("area_name"));
							StaticValues.addressList.add(addressBean);
							// Only the first entry flagged "1" is taken, and only while no address
							// is chosen, so a pick made before the response arrives is kept.
							if (mAddressBean == null
									&& "1".equals(addressBean
											.getIsDefault())) {
								// 找出默认的地址
								mAddressBean = addressBean;
							}
						}
					}
				} catch (JSONException e) {
					// A parse error partway through leaves the entries read so far in the list;
					// showAddress still runs to refresh the row.
					e.printStackTrace();
				}
				showAddress();
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				
			}
		});
	}

	/**
	 * 提交到网络确认订单
	 */
	private void submitOrder() {
		if (mAddressBean != null) {
			MyProgressDialog.dialogShow(this);
			String url = "https://www.mall.example//index.php?controller=app&action=addorderapp";
			RequestParams params = new RequestParams();
			params.put("device", "android");
			params.put("uid", SharedPreUtils.getString("uid"));
			params.put("postscript", etNote.getText().toString().trim());
			// Holds the exact items sent, so the success handler deletes those from the local cart
			// even though myGoodsList is reassigned afterwards.
			final ArrayList<CartGoodsDao> orderGoodsList = new ArrayList<CartGoodsDao>();
			// Each selected item becomes an object with goods_id and num; if building one throws,
			// that item is left out and the rest are still sent.
			JSONArray jsonArray = new JSONArray();
			for (CartGoodsDao cartGoodsDao : StaticValues.myGoodsList) {
				if (cartGoodsDao.isSelected()) {
					orderGoodsList.add(cartGoodsDao);
					JSONObject object = new JSONObject();
					try {
						object.put("goods_id", cartGoodsDao.getGoods_id());
						object.put("num", cartGoodsDao.getNumber());
						jsonArray.put(object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			params.put("gids", jsonArray);
			params.put("addressid", mAddressBean.getId());
			// Either coupon ID may be null when none is chosen; after onActivityResult at most one
			// of them is set.
			params.put("ticket_id", couponID);
			params.put("seller_ticket_id", couponSellerID);
			HttpClientUtil.getInstance(ConfirmOrderActivity.this).post(ConfirmOrderActivity.this, url, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String string = new String(responseBody);
					JSONObject info = null;
					try {
						info = new JSONObject(string);
						String code = info.getString("code");
						// A "0" code has two success forms. If the message contains "等待发货", no
						// payment step follows: the cart is updated, "payment_success" is
						// broadcast and the screen closes. Otherwise the "result" object carries
						// order_no and order_id for SettleAccountActivity.
						if (code != null && code.equals("0")) {
							String message = info.getString("message");
							if (message != null
									&& message.contains("等待发货")) {
								Toast.makeText(
										ConfirmOrderActivity.this,
										resources
												.getString(R.string.str_submit_success),
										Toast.LENGTH_SHORT).show();
								CartGoodsController
										.deleteList(orderGoodsList);
								StaticValues.myGoodsList = CartGoodsController
										.queryByMyGoods();

								// 以下为发送提交成功的广播
								Intent mIntent = new Intent(
										"payment_success");
								sendBroadcast(mIntent);
								finish();

							} else {

								// getJSONObject throws rather than returning null when "result" is
								// missing, so that case lands in the catch block with no toast.
								JSONObject jsonObject = info
										.getJSONObject("result");
								if (jsonObject != null) {
									Toast.makeText(
											ConfirmOrderActivity.this,
											resources
													.getString(R.string.str_submit_success),
											Toast.LENGTH_SHORT).show();
									CartGoodsController
											.deleteList(orderGoodsList);
									StaticValues.myGoodsList = CartGoodsController
											.queryByMyGoods();
									Intent intent = new Intent(
											ConfirmOrderActivity.this,
											SettleAccountActivity.class);
									intent.putExtra("order_no",
											jsonObject
													.getString("order_no"));
									intent.putExtra("order_id",
											jsonObject
													.getString("order_id"));
									intent.putExtra("check", true);
									startActivity(intent);
									finish();
								}
							}
						} else {
							Toast.makeText(ConfirmOrderActivity.this,
									info.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// finally hides the dialog on every outcome of the success handler,
						// including parse errors.
						MyProgressDialog.dialogHide();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					MyProgressDialog.dialogHide();
					Toast.makeText(
							ConfirmOrderActivity.this,
							resources
									.getString(R.string.str_submit_failed),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(this,
					resources.getString(R.string.str_choose_address2),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_confirm_order_back:
			finish();
			break;
		case R.id.ll_confirm_order_address:
			// The current address id is passed so the picker can refer to it, and "from" is set to
			// "order"; the result returns under request code 1.
			Intent intent = new Intent(this, DeliverAddressActivity.class);
			if (mAddressBean != null)
				intent.putExtra("id", mAddressBean.getId());
			intent.putExtra("from", "order");
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_confirm_order_coupon:
			Intent couponIntent = new Intent(this, MyCouponActivity.class);
			startActivityForResult(couponIntent, 2);
			break;
		case R.id.ll_confirm_order_coupon_seller:
			Intent sellerCouponIntent = new Intent(this, SellerCouponActivity.class);
			startActivityForResult(sellerCouponIntent, 3);
			break;
		case R.id.btn_confirm_order_confirm:
			submitOrder();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			String id;
			// Request 1 returns from the address picker, and result code 1 carries the picked id.
			if (resultCode == 1) {
				// 选取到地址
				id = data.getStringExtra("id");
			} else {
				// 没有选取到地址,但保存原默认地址
				if (mAddressBean != null) {
					id = mAddressBean.getId();
				} else {
					// With this id, mAddressBean ends up null unless a loaded address has the same
					// id.
					id = "-1"; // 用户还没有添加地址
				}
			}
			// The id is resolved against the shared list instead of keeping the old object, so a
			// match is a current list entry; no match leaves it null and blocks submission.
			mAddressBean = null;
			for (AddressBean bean : StaticValues.addressList) {
				if (bean.getId().equals(id)) {
					mAddressBean = bean;
					break;
				}
			}
			showAddress();
		} else if (requestCode == 2) {
			// Request 2 is the platform coupon. Both branches end by dropping any seller coupon,
			// since couponValue holds only one discount.
			if (resultCode == 1) {
				couponID = data.getStringExtra("id");
				couponValue = data.getStringExtra("value");
				// calculate runs before the label is set; a picked coupon with an empty value
				// counts as 0 in the total and the label shows the prompt.
				calculate();
				if (!TextUtils.isEmpty(couponValue)) {
					tvCoupon.setText(couponValue);
				} else {
					tvCoupon.setText(resources
							.getString(R.string.str_choose_coupon));
				}
			} else {
				couponID = null;
				couponValue = null;
				calculate();
				tvCoupon.setText(resources.getString(R.string.str_choose_coupon));
			}
			couponSellerID = null;
			tvCouponSeller.setText(resources
					.getString(R.string.str_choose_coupon_seller));
		} else if (requestCode == 3) {
			// Request 3 mirrors request 2 for the seller coupon and clears the platform coupon
			// afterwards.
			if (resultCode == 1) {
				couponSellerID = data.getStringExtra("id");
				couponValue = data.getStringExtra("value");
				calculate();
				if (!TextUtils.isEmpty(couponValue)) {
					tvCouponSeller.setText(couponValue);
				} else {
					tvCouponSeller.setText(resources
							.getString(R.string.str_choose_coupon_seller));
				}
			} else {
				couponSellerID = null;
				couponValue = null;
				calculate();
				tvCouponSeller.setText(resources
						.getString(R.string.str_choose_coupon_seller));
			}
			couponID = null;
			tvCoupon.setText(resources.getString(R.string.str_choose_coupon));
		}
	}

}
