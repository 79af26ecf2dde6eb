/*
 * Shows the stored user's seller coupons, fetched from the server one page at a time. onResume
 * resets paging and asks for page 1, and onScroll asks for the next page when the last row is
 * visible. The success callback turns each JSON row into a SellerCouponBean and adds it to
 * couponList, which the adapter renders. Tapping the status of a coupon that is still usable
 * returns its id and value to the caller with result code 1 and closes the screen. Because
 * onResume reloads, coming back from the add screen refreshes the list.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.bean.SellerCouponBean;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerCouponActivity extends Activity implements OnClickListener, OnScrollListener {

	private ListView lvContent;
	private CouponListAdapter adapter;
	private ArrayList<SellerCouponBean> couponList = new ArrayList<SellerCouponBean>();

	/**
	 * Holds the number of the last page requested. It goes up before each request and back down
	 * when a request fails.
	 */
	private int curPage = 0;
	/**
	 * Stops repeated onScroll calls from starting requests that overlap.
	 */
	private boolean isLoading = false;
	/**
	 * Set once an empty page arrives, which ends paging until the next onResume.
	 */
	private boolean isEnd = false;
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_coupon);
		resources = getResources();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paging is reset here, so both the first visit and every return start again from page 1.
		curPage = 0;
		isLoading = false;
		isEnd = false;

		lvContent.setSelection(0);
		requestData();
	}

	private void initUI() {
		// 返回
		findViewById(R.id.iv_my_coupon_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_my_coupon_title)).setText("商家券");
		// 添加商家券
		Button btnAdd = (Button) findViewById(R.id.btn_my_coupon_add);
		btnAdd.setText("添加商家券");
		btnAdd.setOnClickListener(this);

		lvContent = (ListView) findViewById(R.id.lv_my_coupon_content);
		lvContent.setOnScrollListener(this);
		// Rows themselves do nothing when tapped; a coupon is chosen only through its status text.
		lvContent.setOnItemClickListener(null);
	}

	private void showInfo() {
		// The adapter is created only when the first response is handled. Until then isBottom sees
		// no adapter and returns false, so scrolling cannot start a second load.
		if (adapter == null) {
			adapter = new CouponListAdapter();
			lvContent.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 请求数据
	 */
	private void requestData() {
		// The counter is raised before the request, so the first call after a reset (0) asks for
		// page 1.
		curPage++;
		isLoading = true;
		String url = "https://www.shop.example//index.php?controller=app&action=mysellerticket";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		params.put("page", curPage + "");
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					JSONObject result = jsonObject.getJSONObject("result");
					if (null != result) {
						JSONArray jsonArray = result.optJSONArray("inforow");
						if (null != jsonArray) {
							// When the server reports page "1", the old rows are cleared, so a
							// reload replaces the list instead of doubling it.
							if ("1".equals(result.getString("page"))) {
								couponList.clear();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject infoObject = jsonArray.getJSONObject(i);
								SellerCouponBean curCoupon = new SellerCouponBean();
								curCoupon.setId(infoObject.optString("id"));
								curCoupon.setUsername(infoObject.optString("username"));
								curCoupon.setTid(infoObject.optString("tid"));
								curCoupon.setStatus(infoObject.optString("status"));
								curCoupon.setName(infoObject.optString("name"));
								curCoupon.setValue(infoObject.optString("value"));
								curCoupon.setStart_time(infoObject.optString("start_time"));
								curCoupon.setEnd_time(infoObject.optString("end_time"));
								curCoupon.setLevel(infoObject.optString("level"));
								curCoupon.setSize(infoObject.optString("size"));
								curCoupon.setImg(infoObject.optString("img"));
								curCoupon.setKey(infoObject.optString("key"));
								curCoupon.setAdd_time(infoObject.optString("add_time"));
								couponList.add(curCoupon);
							}
							// Only an empty page marks the end; a short page does not, so a
							// further request follows when the bottom is reached again.
							if (jsonArray.length() < 1) {
								isEnd = true;
								Toast.makeText(SellerCouponActivity.this, "没有更多优惠券了", Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The loading flag is cleared and the list refreshed even if parsing threw part
				// way through.
				isLoading = false;
				showInfo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Rolling back makes the next try ask for the same page. For example, if page 3
				// fails, curPage returns to 2, and the next scroll requests 3 again.
				curPage--;
				isLoading = false;
				Toast.makeText(SellerCouponActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 是否滚动到底部
	 */
	private boolean isBottom() {
		if (lvContent != null && lvContent.getAdapter() != null) {
			// With 20 rows, the bottom is reached when the last visible position is 19.
			return lvContent.getLastVisiblePosition() == (lvContent.getAdapter().getCount() - 1);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_my_coupon_back:
			// The caller gets RESULT_CANCELED and no data, meaning no coupon was chosen.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_my_coupon_add:
			Intent intent = new Intent(this, AddSellerCouponActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// All three conditions must hold, so at most one page is in flight and nothing more is
		// fetched after the end.
		if (isBottom() && !isEnd && !isLoading) {
			requestData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 优惠券列表适配器
	 */
	class CouponListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return couponList.size();
		}

		@Override
		public SellerCouponBean getItem(int position) {
			return couponList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated only when there is no recycled view. Its child views are
			// cached in a ViewHolder tag, so later reuse skips the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(SellerCouponActivity.this).inflate(R.layout.item_list_my_coupon,
						null);
				viewHolder = new ViewHolder();
				viewHolder.ivBg = (ImageView) convertView.findViewById(R.id.iv_item_coupon_bg);
				viewHolder.tvValue = (TextView) convertView.findViewById(R.id.tv_item_coupon_money);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_item_coupon_name);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_coupon_time);
				viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_item_coupon_state);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final SellerCouponBean couponBean = getItem(position);

			// An empty value is replaced with "0" in the bean itself so that parseDouble cannot
			// fail. This "0" is also what a later selection returns.
			if (TextUtils.isEmpty(couponBean.getValue())) {
				couponBean.setValue("0");
			}
			viewHolder.ivBg.setImageResource(R.drawable.coupon_seller_bg);
			// The fraction is dropped for display, so "50.00" is shown as 50.
			viewHolder.tvValue.setText((int) (Double.parseDouble(couponBean.getValue())) + "");
			viewHolder.tvName.setText(couponBean.getName());
			viewHolder.tvTime.setText(getDate(couponBean.getStart_time()) + " - " + getDate(couponBean.getEnd_time()));
			// 复用的行不能保留上一张券的点击事件
			viewHolder.tvStatus.setOnClickListener(null);

			// Status "0" is shown as used. Every other status is checked against the end time.
			if ("0".equals(couponBean.getStatus())) {
				viewHolder.tvStatus.setText(resources.getString(R.string.str_coupon_used));
				viewHolder.tvStatus.setTextColor(resources.getColor(R.color.green));
			} else {
				boolean isTimeout = false;
				try {
					// end_time must match year-month-day hour:minute:second. If it does not parse,
					// isTimeout stays false and the coupon is shown as usable.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 24小时制
					Date now = new Date();
					Date endTime = sdf.parse(couponBean.getEnd_time());
					// The coupon expires only when now is strictly after the end time; exactly
					// equal still counts as usable.
					if ((now.getTime() - endTime.getTime()) > 0) {
						isTimeout = true;
					} else {
						isTimeout = false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (isTimeout) {
					viewHolder.tvStatus.setText(resources.getString(R.string.str_coupon_timeout));
					viewHolder.tvStatus.setTextColor(resources.getColor(R.color.black));
				} else {
					viewHolder.tvStatus.setText(resources.getString(R.string.str_coupon_use));
					viewHolder.tvStatus.setTextColor(resources.getColor(R.color.red_theme));
					viewHolder.tvStatus.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent data = new Intent();
							data.putExtra("id", couponBean.getId());
							data.putExtra("value", couponBean.getValue());
							// Result code 1 tells the caller a coupon was chosen; its id and value
							// travel as extras.
							setResult(1, data);
							finish();
						}
					});
				}
			}
			return convertView;
		}
	}

	class ViewHolder {
		ImageView ivBg;
		TextView tvValue;
		TextView tvName;
		TextView tvTime;
		TextView tvStatus;
	}

	/**
	 * Replaces hyphens with slashes and keeps characters 2 to 9, so "yyyy-MM-dd HH:mm:ss" becomes
	 * "yy/MM/dd". A null or shorter string throws, which is caught here and yields an empty
	 * string.
	 */
	private String getDate(String time) {
		String date = "";
		try {
			date = time.replace("-", "/").substring(2, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
}
