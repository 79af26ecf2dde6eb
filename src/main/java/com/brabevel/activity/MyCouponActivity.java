/*
 * Loads the user's coupons page by page from the server and can hand a chosen usable coupon back
 * to the calling screen as a result. Each onResume starts over at page 1. Scrolling to the last
 * row asks for the next page, and the isLoading and isEnd flags allow one request at a time and
 * none after an empty page. Each reply is parsed into CouponBean objects appended to couponList,
 * and showInfo then creates CouponListAdapter or tells it the list changed. The adapter derives
 * each row's status text, colour and click action from the close flag, the used flag and the end
 * time.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.bean.CouponBean;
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

/**
 * 我的优惠券
 */
public class MyCouponActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private ListView lvContent;
	private CouponListAdapter adapter;
	private ArrayList<CouponBean> couponList = new ArrayList<CouponBean>();
	private Resources res;
	/**
	 * Last page asked for; requestData raises it before sending and onFailure lowers it again, so
	 * after a success it equals the newest page held.
	 */
	private int curPage = 0; // 页码
	/**
	 * Set while a request is in flight so onScroll, which fires many times, does not send the same
	 * page twice.
	 */
	private boolean isLoading = false;
	/**
	 * Set once a page comes back empty; it stops further loading until onResume clears it.
	 */
	private boolean isEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_coupon);
		res = getResources();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from AddCouponActivity passes through here, so the list reloads from page 1
		// and shows a newly added coupon.
		curPage = 0;
		isLoading = false;
		isEnd = false;
		lvContent.setSelection(0);
		requestData();
	}

	/**
	 * 加载布局
	 */
	private void initUI() {
		findViewById(R.id.iv_my_coupon_back).setOnClickListener(this);
		findViewById(R.id.btn_my_coupon_add).setOnClickListener(this);
		lvContent = (ListView) findViewById(R.id.lv_my_coupon_content);
		lvContent.setOnScrollListener(this);
		lvContent.setOnItemClickListener(null);
	}

	/**
	 * 填充数据
	 */
	private void showInfo() {
		// The adapter is created on the first reply rather than in initUI, so isBottom returns
		// false until data has arrived.
		if (adapter == null) {
			adapter = new CouponListAdapter();
			lvContent.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void requestData() {
		// Raised before the request so the page sent is the next one; e.g. after onResume sets 0,
		// the first request asks for page 1.
		curPage += 1;
		isLoading = true;

		String url = "https://www.laundry.example//index.php?controller=app&action=myticket";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("uid", SharedPreUtils.getString("uid"));
		params.put("page", String.valueOf(curPage));

		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String string = new String(responseBody);
						try {
							JSONObject data = new JSONObject(string);
							JSONObject result = data.getJSONObject("result");
							if (result != null) {
								JSONArray inforow = result
										.optJSONArray("inforow");
								if (inforow != null) {
									// Only a reply for page 1 clears the list, so a reload
									// replaces old rows while later pages are appended after them.
									if ("1".equals(result.getString("page"))) {
										couponList.clear();
									}
									// 解析数据
									for (int i = 0; i < inforow.length(); i++) {
										JSONObject jsonObject = inforow
												.getJSONObject(i);
										CouponBean couponBean = new CouponBean();
										couponBean.setId(jsonObject
												.getString("id"));
										couponBean.setUsername(jsonObject
												.getString("username"));
										couponBean.setName(jsonObject
												.getString("name"));
										couponBean.setStatus(jsonObject
												.getString("status"));
										couponBean.setCard_name(jsonObject
												.getString("card_name"));
										couponBean.setCard_pwd(jsonObject
												.getString("card_pwd"));
										couponBean.setStart_time(jsonObject
												.getString("start_time"));
										couponBean.setEnd_time(jsonObject
												.getString("end_time"));
										couponBean.setIsClose(jsonObject
												.getString("is_close"));
										couponBean.setIsUsed(jsonObject
												.getString("is_userd"));
										couponBean.setValue(jsonObject
												.getString("value"));
										couponList.add(couponBean);
									}
									// An empty page marks the end; a short but non-empty page does
									// not, so one more request is made to find the end.
									if (inforow.length() < 1) {
										isEnd = true;
										Toast.makeText(MyCouponActivity.this,
												"没有更多优惠券了", Toast.LENGTH_SHORT).show();
									}
								}
							}
						} catch (JSONException e) {
							// Rows parsed before the error stay in the list, and the loading flag
							// is still cleared below.
							e.printStackTrace();
						}
						// Cleared on success and on a parse error, so scrolling can request again.
						isLoading = false;
						showInfo();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The page was not loaded: ask for it again on the next scroll.
						curPage -= 1;
						isLoading = false;
						Toast.makeText(MyCouponActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 判断是否到底
	 */
	private boolean isBottom() {
		// True when the last visible row is the adapter's last item; e.g. with 10 coupons, last
		// visible position 9 counts as the bottom.
		if (lvContent != null && lvContent.getAdapter() != null) {
			return lvContent.getLastVisiblePosition() == (lvContent
					.getAdapter().getCount() - 1);
		}
		return false;
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_my_coupon_back:
			// RESULT_CANCELED with no data means no coupon was picked; code 1 carries id and value.
			setResult(RESULT_CANCELED, null);
			finish();
			break;
		case R.id.btn_my_coupon_add:// 添加优惠券
			Intent intent = new Intent(MyCouponActivity.this,
					AddCouponActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 滑动监听
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onScroll fires on every scroll step, so both flags must be checked to keep requests from
		// repeating.
		if (isBottom() && !isEnd && !isLoading) {
			requestData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	// 此方法用于更改日期的格式
	private String getDate(String time) {
		// Turns a "yyyy-MM-dd..." text into "yy/MM/dd" by swapping dashes and taking characters 2
		// to 9; the input needs at least 10 characters or substring throws.
		time = time.replace("-", "/").substring(2, 10);
		return time;
	}

	class CouponListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return couponList.size();
		}

		@Override
		public CouponBean getItem(int position) {
			return couponList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MyCouponActivity.this)
						.inflate(R.layout.item_list_my_coupon, null);
				// 获取数据绑定的控件
				viewHolder = new ViewHolder();
				viewHolder.tvValue = (TextView) convertView
						.findViewById(R.id.tv_item_coupon_money);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tv_item_coupon_name);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_item_coupon_time);
				viewHolder.tvStatus = (TextView) convertView
						.findViewById(R.id.tv_item_coupon_state);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final CouponBean bean = getItem(position);
			// An empty value is written back as "0", so the parse below and the value returned on
			// selection both see "0".
			if (TextUtils.isEmpty(bean.getValue())) {bean.setValue("0");}

			// The cast truncates; e.g. "25.8" is shown as 25.
			viewHolder.tvValue.setText(((int) Double.parseDouble(bean
					.getValue())) + "");
			viewHolder.tvName.setText(bean.getName());
			viewHolder.tvTime.setText(getDate(bean.getStart_time()) + " - "
					+ getDate(bean.getEnd_time()));
			// 复用的行不能保留上一张优惠券的点击事件
			viewHolder.tvStatus.setOnClickListener(null);
			// A closed flag of "2" or a used flag of "1" shows the coupon as used; only both flags
			// at "0" go on to the time check.
			if ("2".equals(bean.getIsClose()) || "1".equals(bean.getIsUsed())) {
				viewHolder.tvStatus.setText(res
						.getString(R.string.str_coupon_used));
				viewHolder.tvStatus.setTextColor(res.getColor(R.color.green));
			} else if ("0".equals(bean.getIsClose())
					&& "0".equals(bean.getIsUsed())) {
				// If the end time cannot be parsed the flag stays false, so the coupon is shown as
				// usable.
				boolean isTimeout = false; // 判断是否超时
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date now = new Date();
					Date endTime = sdf.parse(bean.getEnd_time());
					// Expired once the current time is past the end time; an end time exactly
					// equal to now still counts as usable.
					isTimeout = (now.getTime() - endTime.getTime()) > 0;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (isTimeout) { // 超时
					viewHolder.tvStatus.setText(res
							.getString(R.string.str_coupon_timeout));
					viewHolder.tvStatus.setTextColor(res.getColor(R.color.black));
				} else { // 未超时
					viewHolder.tvStatus.setText(res
							.getString(R.string.str_coupon_use));
					viewHolder.tvStatus
							.setTextColor(res.getColor(R.color.red_theme));

					viewHolder.tvStatus.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent data = new Intent();
							data.putExtra("id", bean.getId());
							data.putExtra("value", bean.getValue());
							// Result code 1 returns the coupon's id and value to the caller and
							// closes the list.
							setResult(1, data);
							finish();
						}
					});
				}
			}

			return convertView;
		}

	}

	/**
	 * ViewHolder
	 */
	class ViewHolder {
		TextView tvValue; // price
		TextView tvName;
		TextView tvTime;
		TextView tvStatus;
	}

}
