/*
 * Lists the signed-in user's delivery addresses and lets the user mark one as current, pick one to
 * return to the caller, or open AddAddressActivity to add or edit one. requestData runs on every
 * onResume, posts the uid, rebuilds the shared StaticValues.addressList from the JSON "result"
 * array and installs a fresh AddressListAdapter that reads that list directly. The "id" extra
 * decides which row starts as current, and the "from" extra decides whether an address created in
 * AddAddressActivity is passed straight back through onActivityResult.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.bean.AddressBean;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.AreaDao;
import com.brabevel.db.AreaController;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliverAddressActivity extends Activity implements OnClickListener {

	/**
	 * Address id from the "id" extra; when null, each row's "current" flag copies the server's
	 * "default" flag instead of matching an id.
	 */
	private String curAddressID;
	/**
	 * Value of the "from" extra; only "order" changes behaviour, by choosing request code 1 when
	 * adding an address.
	 */
	private String from;
	private ListView lvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deliver_address);
		initUI();
		curAddressID = getIntent().getStringExtra("id");
		from = getIntent().getStringExtra("from");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate makes the list refresh after returning from
		// AddAddressActivity, whichever request code was used.
		requestData();
	}

	private void initUI() {
		findViewById(R.id.iv_deliver_address_back).setOnClickListener(this);
		findViewById(R.id.btn_deliver_address_add).setOnClickListener(this);

		lvContent = (ListView) findViewById(R.id.lv_deliver_address_content);

	}

	private void requestData() {
		String url = "https://www.api.example//index.php?controller=app&action=address";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject jb = new JSONObject(string);
					// optJSONArray returns null when "result" is absent; the shared list is then
					// left untouched and the new adapter still shows its earlier contents.
					JSONArray jArray = jb.optJSONArray("result");
					if (jArray != null) {
						// The list is static and shared, so it is emptied before refilling to
						// avoid duplicating rows on each resume.
						StaticValues.addressList.clear();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject obj = jArray.getJSONObject(i);
							AddressBean addressBean = new AddressBean();
							// getString throws JSONException for any missing key, which ends the
							// loop with the list only partly filled and skips setting the adapter.
							addressBean.setId(obj.getString("id"));
							addressBean.setUser_id(obj.getString("user_id"));
							addressBean.setAccept_name(obj.getString("accept_name"));
							addressBean.setProvince_id(obj.getString("province"));
							addressBean.setCity_id(obj.getString("city"));
							addressBean.setArea_id(obj.getString("area"));
							addressBean.setAddress(obj.getString("address"));
							addressBean.setPhone(obj.getString("mobile"));
							addressBean.setIsDefault(obj.getString("default"));
							addressBean.setProvince_name(obj.getString("province_name"));
							addressBean.setCity_name(obj.getString("city_name"));
							addressBean.setArea_name(obj.getString("area_name"));
							// Without a preselected address, the default one is marked as current
							if (curAddressID == null) {
								addressBean.setIsCurrent(obj.getString("default"));
							} else {
								// Example: with curAddressID "7", only the row whose id is "7"
								// gets "1" and every other row gets "0", regardless of "default".
								if (curAddressID.equals(addressBean.getId())) {
									addressBean.setIsCurrent("1");
								} else {
									addressBean.setIsCurrent("0");
								}
							}
							StaticValues.addressList.add(addressBean);
						}
					}

					// A new adapter is set on every successful response; it holds no copy and
					// always reads StaticValues.addressList.
					lvContent.setAdapter(new AddressListAdapter());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_deliver_address_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_deliver_address_add:
			Intent intent = new Intent(this, AddAddressActivity.class);
			// Request code 1 makes onActivityResult forward a newly added address to this screen's
			// caller; code 0 only relies on the reload in onResume.
			if ("order".equals(from)) {
				startActivityForResult(intent, 1);
			} else {
				startActivityForResult(intent, 0);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Single-select list: checking one row's box clears the "current" flag on all others, and
	 * tapping a row returns its id.
	 */
	class AddressListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return StaticValues.addressList.size();
		}

		@Override
		public AddressBean getItem(int position) {
			return StaticValues.addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through the ViewHolder stored as the view's tag, so each bind must
			// reset every field and listener.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(DeliverAddressActivity.this).inflate(R.layout.item_list_deliver_address, null);
				viewHolder = new ViewHolder();
				viewHolder.cbCurrent = (CheckBox) convertView.findViewById(R.id.cb_item_address);
				viewHolder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_item_address_content);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_item_address_name);
				viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.tv_item_address_phone);
				viewHolder.tvDefault = (TextView) convertView.findViewById(R.id.tv_item_address_default);
				viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_item_address_address);
				viewHolder.ivEdit = (ImageView) convertView.findViewById(R.id.iv_item_address_edit);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final AddressBean addressBean = getItem(position);
			// Detach the listener of a recycled row so it does not fire for the previous item
			viewHolder.cbCurrent.setOnCheckedChangeListener(null);
			if ("1".equals(addressBean.getIsCurrent())) {
				viewHolder.cbCurrent.setChecked(true);
			} else {
				viewHolder.cbCurrent.setChecked(false);
			}
			viewHolder.cbCurrent.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking sets every bean to "0" and then this one to "1", so at most one row
					// is current; unchecking leaves none current.
					if (isChecked) {
						for (AddressBean bean : StaticValues.addressList) {
							bean.setIsCurrent("0");
						}
						addressBean.setIsCurrent("1");
					} else {
						addressBean.setIsCurrent("0");
					}
					// Redraws all rows so boxes on other rows reflect the cleared flags.
					notifyDataSetChanged();
				}
			});

			viewHolder.tvName.setText(addressBean.getAccept_name());
			viewHolder.tvPhone.setText(addressBean.getPhone());

			if ("1".equals(addressBean.getIsDefault())) {
				viewHolder.tvDefault.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tvDefault.setVisibility(View.GONE);
			}

			// Builds "province-city-area-detail" from local area lookups; for example names A, B,
			// C and detail "Room 3" give "A-B-C-Room 3", and a missing province makes the text
			// start with "-".
			String address = "";

			if (!TextUtils.isEmpty(addressBean.getProvince_id())) {
				// Names come from the local AreaController lookup by id, not from the
				// province_name, city_name and area_name fields parsed from the response.
				AreaDao provinceDao = AreaController.queryByAreaId(addressBean.getProvince_id());
				if (provinceDao != null) {
					address = provinceDao.getArea_name();
				}
			}

			if (!TextUtils.isEmpty(addressBean.getCity_id())) {
				AreaDao cityDao = AreaController.queryByAreaId(addressBean.getCity_id());
				if (cityDao != null) {
					address += "-" + cityDao.getArea_name();
				}
			}

			if (!TextUtils.isEmpty(addressBean.getArea_id())) {
				AreaDao areaDao = AreaController.queryByAreaId(addressBean.getArea_id());
				if (areaDao != null) {
					address += "-" + areaDao.getArea_name();
				}
			}

			if (!TextUtils.isEmpty(addressBean.getAddress())) {
				address += "-" + addressBean.getAddress();
			}
			viewHolder.tvAddress.setText(address);

			viewHolder.llContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Choosing a row ends the screen with result code 1 and the address id under
					// "id".
					Intent data = new Intent();
					data.putExtra("id", addressBean.getId());
					setResult(1, data);
					finish();
				}
			});

			viewHolder.ivEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DeliverAddressActivity.this, AddAddressActivity.class);
					intent.putExtra("id", addressBean.getId());
					// Editing uses request code 0, which onActivityResult ignores; the updated
					// data arrives through the reload in onResume.
					startActivityForResult(intent, 0);
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		CheckBox cbCurrent;
		LinearLayout llContent;
		TextView tvName;
		TextView tvPhone;
		TextView tvDefault;
		TextView tvAddress;
		ImageView ivEdit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an add started with request code 1 and ended with result code 1 is passed on: the
		// new id is returned to this screen's caller with result code 1.
		if (requestCode == 1) {
			if (resultCode == 1) {
				Intent feedData = new Intent();
				feedData.putExtra("id", data.getStringExtra("id"));
				setResult(1, feedData);
				finish();
			}
		}
	}
}
