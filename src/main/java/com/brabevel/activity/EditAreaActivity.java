/*
 * Edits a delivery address as a province, city and area chain plus a free-text detail line,
 * starting from the "province", "city", "area" and "address" extras. Each area label opens a popup
 * list loaded from AreaController by parent id, so a city needs a chosen province and an area
 * needs a chosen city. Choosing a different parent clears the dependent ids and labels. save
 * checks all four parts and returns them with result code 1.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.dao.AreaDao;
import com.brabevel.db.AreaController;

import java.util.ArrayList;

public class EditAreaActivity extends Activity implements OnClickListener {

	private TextView tvProvince;
	private TextView tvCity;
	private TextView tvArea;
	private LinearLayout llBar;
	private EditText etAddress;
	private PopupWindow mPopupWindow;
	private Resources resources;
	/**
	 * Currently chosen ids; null means no choice at that level, and showAreaPopup uses provinceID
	 * and cityID as the parent ids of the next level.
	 */
	private String provinceID;
	private String cityID;
	private String areaID;
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_area);
		resources = getResources();
		initUI();
		showInfo();
	}

	private void initUI() {
		findViewById(R.id.iv_edit_area_back).setOnClickListener(this);
		findViewById(R.id.btn_edit_area_save).setOnClickListener(this);
		tvProvince = (TextView) findViewById(R.id.tv_edit_area_province);
		tvCity = (TextView) findViewById(R.id.tv_edit_area_city);
		tvArea = (TextView) findViewById(R.id.tv_edit_area_area);
		llBar = (LinearLayout) findViewById(R.id.ll_edit_area_bar);
		etAddress = (EditText) findViewById(R.id.et_edit_area_address);
		tvProvince.setOnClickListener(this);
		tvCity.setOnClickListener(this);
		tvArea.setOnClickListener(this);
	}

	/**
	 * Labels whose id finds no AreaDao keep the text from the layout; the detail field is filled
	 * only when the extra is non-empty.
	 */
	private void showInfo() {
		provinceID = getIntent().getStringExtra("province");
		cityID = getIntent().getStringExtra("city");
		areaID = getIntent().getStringExtra("area");
		address = getIntent().getStringExtra("address");
		AreaDao province = AreaController.queryByAreaId(provinceID);
		AreaDao city = AreaController.queryByAreaId(cityID);
		AreaDao area = AreaController.queryByAreaId(areaID);
		if (province != null) {
			tvProvince.setText(province.getArea_name());
		}
		if (city != null) {
			tvCity.setText(city.getArea_name());
		}
		if (area != null) {
			tvArea.setText(area.getArea_name());
		}

		if (!TextUtils.isEmpty(address)) {
			etAddress.setText(address);
		}
	}

	// type: 1 = province, 2 = city, 3 = area
	private void showAreaPopup(final int type) {
		// Provinces are listed as children of parent id "0"; cities and areas are listed under the
		// chosen province or city.
		String parentID = null;
		String curAreaID = null;
		switch (type) {
		case 1:
			parentID = "0";
			curAreaID = provinceID;
			break;
		case 2:
			parentID = provinceID;
			curAreaID = cityID;
			// Returns after a toast and opens no popup when the parent level has not been chosen
			// yet.
			if (parentID == null) {
				Toast.makeText(this, "请先选择省份", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 3:
			parentID = cityID;
			curAreaID = areaID;
			if (parentID == null) {
				Toast.makeText(this, "请先选择城市", Toast.LENGTH_SHORT).show();
				return;
			}
			break;

		default:
			break;
		}
		final ArrayList<AreaDao> areaList = AreaController.queryByParentId(parentID);
		// Index of the current choice in the loaded list, or -1 when none matches so no row is
		// highlighted; for example list [A id 10, B id 11] with cityID "11" gives 1.
		int position = -1;
		for (int i = 0; i < areaList.size(); i++) {
			AreaDao areaDao = areaList.get(i);
			// Compares from the loaded id, so a null curAreaID matches nothing.
			if (areaDao.getArea_id().equals(curAreaID)) {
				position = i;
				break;
			}
		}

		View layout = LayoutInflater.from(this).inflate(R.layout.popup_edit_address, null);
		final ListView lvContent = (ListView) layout.findViewById(R.id.lv_pop_edit_address);

		final AreaAdapter adapter = new AreaAdapter(areaList);
		adapter.setPosition(position);
		lvContent.setAdapter(adapter);
		if (position >= 0) {
			lvContent.setSelection(position);
		}

		adapter.notifyDataSetChanged();
		// Captured so a tap can tell whether the same row was chosen again; with no earlier choice
		// it is -1 and any tap clears the dependent levels.
		final int oldPosition = position;
		lvContent.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setPosition(position);
				// Choosing a different parent clears the dependent selections
				switch (type) {
				case 1:
					tvProvince.setText(areaList.get(position).getArea_name());
					provinceID = areaList.get(position).getArea_id();
					// Example: province previously at index 2; tapping index 5 nulls cityID and
					// areaID and resets both labels, while tapping index 2 again keeps them.
					if (oldPosition != position) {
						cityID = null;
						areaID = null;
						tvCity.setText(resources.getString(R.string.str_choose_city));
						tvArea.setText(resources.getString(R.string.str_choose_area));
					}
					break;
				case 2:
					tvCity.setText(areaList.get(position).getArea_name());
					cityID = areaList.get(position).getArea_id();
					if (oldPosition != position) {
						areaID = null;
						tvArea.setText(resources.getString(R.string.str_choose_area));
					}
					break;
				case 3:
					tvArea.setText(areaList.get(position).getArea_name());
					areaID = areaList.get(position).getArea_id();
					break;

				default:
					break;
				}
				// The field holds the popup created by the latest call, which is the one showing
				// this list.
				mPopupWindow.dismiss();
			}
		});
		// A new popup is built on every call; the transparent background with outside touch and
		// focus lets a tap outside close it.
		mPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Every dismissal resets the arrow icon on all three labels to the down arrow.
				tvProvince.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.lck_arrow_down), null);
				tvCity.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.lck_arrow_down), null);
				tvArea.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.lck_arrow_down), null);
			}
		});
		mPopupWindow.showAsDropDown(llBar);
	}

	/**
	 * Checks province, city, area and then the trimmed detail in that order; the first missing
	 * part shows a toast and the screen stays open.
	 */
	private void save() {
		if (TextUtils.isEmpty(provinceID)) {
			Toast.makeText(this, "请先选择省份", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(cityID)) {
			Toast.makeText(this, "请先选择城市", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(areaID)) {
			Toast.makeText(this, "请先选择地区", Toast.LENGTH_SHORT).show();
		} else {
			address = etAddress.getText().toString().trim();
			if (TextUtils.isEmpty(address)) {
				Toast.makeText(this, "请填写详细地址", Toast.LENGTH_SHORT).show();
			} else {
				Intent data = new Intent();
				data.putExtra("province", provinceID);
				data.putExtra("city", cityID);
				data.putExtra("area", areaID);
				data.putExtra("address", address);
				// Result code 1 carries the three ids and the trimmed detail under the same keys
				// the screen was started with.
				setResult(1, data);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_edit_area_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_edit_area_save:
			save();
			break;
		case R.id.tv_edit_area_province:
			showAreaPopup(1);
			break;
		case R.id.tv_edit_area_city:
			showAreaPopup(2);
			break;
		case R.id.tv_edit_area_area:
			showAreaPopup(3);
			break;
		default:
			break;
		}
	}

	public class AreaAdapter extends BaseAdapter {

		ArrayList<AreaDao> areaList;
		/**
		 * Index drawn in the highlight colour; it is 0 until setPosition is called, and -1
		 * highlights nothing.
		 */
		int curPosition;

		public AreaAdapter(ArrayList<AreaDao> areaList) {
			this.areaList = areaList;
		}

		/**
		 * Redraws the list so the highlight moves at once.
		 */
		public void setPosition(int curPosition) {
			this.curPosition = curPosition;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return areaList.size();
		}

		@Override
		public AreaDao getItem(int position) {
			return areaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView.
			View view = LayoutInflater.from(EditAreaActivity.this).inflate(R.layout.item_list_popup_address, null);
			TextView tvAddress = (TextView) view.findViewById(R.id.tv_item_edit_address);
			AreaDao areaDao = getItem(position);
			if (curPosition == position) {
				tvAddress.setTextColor(resources.getColor(R.color.red_theme));
			} else {
				tvAddress.setTextColor(resources.getColor(R.color.gray_menu_text));
			}
			tvAddress.setText(areaDao.getArea_name());
			return view;
		}
	}
}
