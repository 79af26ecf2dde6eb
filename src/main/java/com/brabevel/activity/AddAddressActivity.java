/*
 * Lets the user create or edit one delivery address and save it to the shop server or delete it
 * there. onCreate fills the form in a fixed order: it binds the views, loads the bean from
 * StaticValues.addressList when an "id" extra is present, renders the bean, and then starts a
 * location lookup that may fill in the street field. The area picker returns ids through
 * onActivityResult, and tapping the default row flips the flag. Saving posts the bean, then
 * reloads the whole shared address list and finishes with result 1. Deleting finishes with
 * RESULT_CANCELED.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brabevel.R;
import com.brabevel.bean.AddressBean;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.AreaDao;
import com.brabevel.db.AreaController;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.view.MyProgressDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends Activity implements View.OnClickListener {
	private EditText etName;
	private EditText etPhone;
	private EditText etAddress;
	private TextView tvArea;
	private ImageView ivDefault;
	private Button btnDelete;
	/**
	 * Working copy of the address being edited. showInfo renders from it and submit sends its ids,
	 * so every picker or toggle change must be written here as well as on screen.
	 */
	private AddressBean mAddressBean = new AddressBean();
	private LocationClient mLocationClient;
	private MyLocationListener mLocationListener = new MyLocationListener();
	/**
	 * Server id of the address. Null means a new address, which hides the delete button and leaves
	 * "id" out of the save request. After a successful save it holds the id the server returned.
	 */
	private String id;
	/**
	 * Only showDeleteDialog creates this, so the confirm and cancel cases in onClick can only fire
	 * after it exists.
	 */
	Dialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_address);
		initUI();
		// initData must run before showInfo, which renders whatever the bean holds at that moment.
		initData();
		showInfo();
		getLocation();
	}
	
	private void initUI() {
		findViewById(R.id.iv_add_address_back).setOnClickListener(this);
		findViewById(R.id.ll_add_address_default).setOnClickListener(this);
		findViewById(R.id.ll_add_address_area).setOnClickListener(this);
		findViewById(R.id.rl_add_address_address).setOnClickListener(this);
		findViewById(R.id.btn_add_address_save).setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.btn_add_address_delete);
		etName = (EditText) findViewById(R.id.et_add_address_name);
		etPhone = (EditText) findViewById(R.id.et_add_address_phone);
		tvArea = (TextView) findViewById(R.id.tv_add_address_area);
		etAddress = (EditText) findViewById(R.id.et_add_address_address);
		ivDefault = (ImageView) findViewById(R.id.iv_add_address_default);
		btnDelete.setOnClickListener(this);
	}
	
	private void getLocation() {
		// The option asks for an address with each fix. The listener stops the client after the
		// first non-null fix, so the 12000 ms scan span only matters while no fix has arrived.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(mLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setScanSpan(12000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
	
	private void initData() {
		// Preset province, city and area ids give a new address a starting region. An existing
		// address overwrites them below.
		mAddressBean.setProvince_id("350000");
		mAddressBean.setCity_id("350200");
		mAddressBean.setArea_id("350203");
		id = getIntent().getStringExtra("id");
		if (id != null) {
			btnDelete.setVisibility(View.VISIBLE);
			
			// Copies the fields of the first cached entry whose id matches and then breaks. If
			// nothing matches, the preset region stays and the other fields stay empty.
			for (AddressBean bean : StaticValues.addressList) {
				if (id.equals(bean.getId())) {
					try {
						mAddressBean.setArea_id(bean.getArea_id());
						mAddressBean.setUser_id(bean.getUser_id());
						mAddressBean.setAccept_name(bean.getAccept_name());
						mAddressBean.setPhone(bean.getPhone());
						mAddressBean.setProvince_id(bean.getProvince_id());
						mAddressBean.setCity_id(bean.getCity_id());
						mAddressBean.setArea_id(bean.getArea_id());
						mAddressBean.setAddress(bean.getAddress());
						mAddressBean.setIsDefault(bean.getIsDefault());
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			btnDelete.setVisibility(View.GONE);
		}
	}

	private void showInfo() {
		if (!TextUtils.isEmpty(mAddressBean.getAccept_name())) {
			etName.setText(mAddressBean.getAccept_name());
		}
		if (!TextUtils.isEmpty(mAddressBean.getPhone())) {
			etPhone.setText(mAddressBean.getPhone());
		}

		// Joins the name found for each id with dashes: province P, city C and area A give
		// "P-C-A". An id with no local match is skipped, so an unknown province gives "-C-A".
		String area = "";
		if (!TextUtils.isEmpty(mAddressBean.getProvince_id())) {
			AreaDao areaDao = AreaController.queryByAreaId(mAddressBean.getProvince_id());
			if (areaDao != null) {
				area = areaDao.getArea_name();
			}
		}
		if (!TextUtils.isEmpty(mAddressBean.getCity_id())) {
			AreaDao areaDao = AreaController.queryByAreaId(mAddressBean.getCity_id());
			if (areaDao != null) {
				area += "-" + areaDao.getArea_name();
			}
		}
		if (!TextUtils.isEmpty(mAddressBean.getArea_id())) {
			AreaDao areaDao = AreaController.queryByAreaId(mAddressBean.getArea_id());
			if (areaDao != null) {
				area += "-" + areaDao.getArea_name();
			}
		}
		tvArea.setText(area);
		
		if (!TextUtils.isEmpty(mAddressBean.getAddress())) {
			etAddress.setText(mAddressBean.getAddress());
		}
		// Only the string "1" counts as default. Null or any other value shows the unchecked
		// image.
		if ("1".equals(mAddressBean.getIsDefault())) {
			ivDefault.setImageResource(R.drawable.default_t);
		} else {
			ivDefault.setImageResource(R.drawable.default_f);
		}
	}
	
	private void submit() {
		String name = etName.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		// The address text goes into the bean before validation, so the empty check below reads
		// the trimmed value.
		mAddressBean.setAddress(etAddress.getText().toString().trim());

		// The checks run in this order and only the first empty field is reported. Nothing is sent
		// until all four pass.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请填写收件人姓名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, "请填写收件人电话", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mAddressBean.getArea_id())) {
			Toast.makeText(this, "请选择收件地区", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mAddressBean.getAddress())) {
			Toast.makeText(this, "请填写收件人地址", Toast.LENGTH_SHORT).show();
		} else {
			MyProgressDialog.dialogShow(AddAddressActivity.this);
			String url = "https://www.shop.example//index.php?controller=app&action=address_edit";
			RequestParams params = new RequestParams();
			params.put("device", "android");
			// The id is sent only when editing. A new address is posted without it.
			if (!TextUtils.isEmpty(id)) {
				params.put("id", id);
			}
			params.put("uid", SharedPreUtils.getString("uid"));
			params.put("accept_name", name);
			params.put("mobile", phone);
			params.put("province", mAddressBean.getProvince_id());
			params.put("city", mAddressBean.getCity_id());
			params.put("area", mAddressBean.getArea_id());
			params.put("address", mAddressBean.getAddress());
			if ("1".equals(mAddressBean.getIsDefault())) {
				params.put("default", "1");
			} else {
				params.put("default", "0");
			}
			
			HttpClientUtil.getInstance(AddAddressActivity.this).post(AddAddressActivity.this, url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						String code = jsonObject.getString("code");
						// Code "0" means success. The server's "result" becomes the id handed back
						// to the caller, and the list is reloaded before finishing so
						// StaticValues.addressList includes the change.
						if (code != null && code.equals("0")) {
							id = jsonObject.getString("result");
								requestAddressData();
						} else {
							Toast.makeText(AddAddressActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// This runs on every parse outcome, so the progress dialog is already
						// hidden while the list reload is still in flight.
						MyProgressDialog.dialogHide();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(AddAddressActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
					MyProgressDialog.dialogHide();
				}
			});
			
		}
	}

	private void requestAddressData() {
		String url = "https://www.shop.example//index.php?controller=app&action=address";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		 
		HttpClientUtil.getInstance(AddAddressActivity.this).post(AddAddressActivity.this, url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A response without a "result" array leaves the cached list untouched and the
					// activity open. Each field is read with getString, so a missing key throws
					// partway through the loop after the list was cleared, and the list keeps only
					// the entries parsed before it.
					JSONArray resultArray = jsonObject.optJSONArray("result");
					if (resultArray != null) {
						StaticValues.addressList.clear();
						for (int i = 0; i < resultArray.length(); i++) {
							JSONObject object = resultArray.getJSONObject(i);
							AddressBean addressBean = new AddressBean();
							addressBean.setId(object.getString("id"));
							addressBean.setUser_id(object.getString("user_id"));
							addressBean.setAccept_name(object.getString("accept_name"));
							addressBean.setProvince_id(object.getString("province"));
							addressBean.setCity_id(object.getString("city"));
							addressBean.setArea_id(object.getString("area"));
							addressBean.setAddress(object.getString("address"));
							addressBean.setPhone(object.getString("mobile"));
							addressBean.setIsDefault(object.getString("default"));
							addressBean.setProvince_name(object.getString("province_name"));
							addressBean.setCity_name(object.getString("city_name"));
							addressBean.setArea_name(object.getString("area_name"));
							// The current flag is seeded from the same "default" field as
							// isDefault.
							addressBean.setIsCurrent(object.getString("default"));
							StaticValues.addressList.add(addressBean);
						}
						Toast.makeText(AddAddressActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("id", id);
						// Result code 1, with the saved id in the "id" extra, tells the caller
						// that a save happened.
						setResult(1, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(AddAddressActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showDeleteDialog() {
		deleteDialog = new Dialog(this, R.style.DialogThemeNoTitle);
		// Reuses another dialog layout and relabels its title and action text. Both of its buttons
		// route to this activity's onClick.
		deleteDialog.setContentView(R.layout.dialog_voice_order);
		
		TextView tvDialogTitle = (TextView) deleteDialog
				.findViewById(R.id.tv_voice_order_title);
		TextView tvDialogDelete = (TextView) deleteDialog
				.findViewById(R.id.tv_voice_order_call);
		tvDialogTitle.setText("是否删除地址");
		tvDialogDelete.setText("删除");
		tvDialogDelete.setOnClickListener(this);
		deleteDialog.findViewById(R.id.tv_voice_order_cancle).setOnClickListener(this);
		deleteDialog.show();
	}
	
	private void delete() {
		MyProgressDialog.dialogShow(AddAddressActivity.this);
		String url = "http://www.shop.example//index.php?controller=app&action=deladdress";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		params.put("id", id);
		
		HttpClientUtil.getInstance(AddAddressActivity.this).post(AddAddressActivity.this, url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String code = jsonObject.getString("code");
					// On success the activity ends with RESULT_CANCELED, the same result the back
					// button gives, so the caller sees the same result code for a delete and a
					// back press.
					if (code != null && code.equals("0")) {
						Toast.makeText(AddAddressActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						MyProgressDialog.dialogHide();
						setResult(RESULT_CANCELED);
						finish();
					} else {
						Toast.makeText(AddAddressActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Hides the progress dialog after any outcome, including a non-zero code or a body
				// that cannot be parsed.
				MyProgressDialog.dialogHide();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(AddAddressActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_address_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_add_address_delete:
			showDeleteDialog();
			break;
		// Both the area row and the address row open the area picker with the current ids. The
		// typed address is copied into the bean first, so it is passed along and survives the
		// round trip.
		case R.id.ll_add_address_area:
		case R.id.rl_add_address_address:
			Intent intent = new Intent(AddAddressActivity.this, EditAreaActivity.class);
			intent.putExtra("province", mAddressBean.getProvince_id());
			intent.putExtra("city", mAddressBean.getCity_id());
			intent.putExtra("area", mAddressBean.getArea_id());
			mAddressBean.setAddress(etAddress.getText().toString().trim());
			intent.putExtra("address", mAddressBean.getAddress());
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_add_address_default:
			// Flips the default flag. Any value other than "1", including null, becomes "1".
			if ("1".equals(mAddressBean.getIsDefault())) {
				ivDefault.setImageResource(R.drawable.default_f);
				mAddressBean.setIsDefault("0");
			} else {
				ivDefault.setImageResource(R.drawable.default_t);
				mAddressBean.setIsDefault("1");
			}
			break;
		case R.id.btn_add_address_save:
			submit();
			break;
		case R.id.tv_voice_order_call:
			// The request is sent before the dialog is dismissed. The response arrives later
			// through its own handler.
			delete();
			deleteDialog.dismiss();
			break;
		case R.id.tv_voice_order_cancle:
			deleteDialog.dismiss();
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 for request 1 applies the picked ids and address; any other result
		// leaves the bean unchanged. data is read without a null check, so this branch expects the
		// picker to return an Intent.
		if (requestCode == 1 && resultCode == 1) {
			mAddressBean.setProvince_id(data.getStringExtra("province"));
			mAddressBean.setCity_id(data.getStringExtra("city"));
			mAddressBean.setArea_id(data.getStringExtra("area"));
			mAddressBean.setAddress(data.getStringExtra("address"));
			showInfo();
		}
	}
	
	@Override
	protected void onDestroy() {
		// mLocationClient is always created during onCreate, so it is non-null here.
		mLocationClient.unRegisterLocationListener(mLocationListener);
		mLocationClient.stop();
		super.onDestroy();
	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				String addrStr = location.getAddrStr();
				// A failed fix carries no address string
				if (addrStr != null && TextUtils.isEmpty(etAddress.getText().toString().trim())) {
					// Fills in only an empty address field, so text the user typed or an existing
					// address is kept. The cursor is then moved to the end.
					etAddress.setText(addrStr);
					etAddress.setSelection(addrStr.length());
				}
				// Stops after the first non-null location, whether or not it carried an address,
				// so only one fix is ever used.
				mLocationClient.stop();
			}
		}
	}
}
