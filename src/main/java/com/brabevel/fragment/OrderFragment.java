/*
 * Shows the logged-in user's orders as a paged list and loads the next page from the server
 * whenever the list is scrolled to its last row. onResume resets paging and asks for the first
 * page. requestOrderData posts the page number, parses the reply into OrderBean rows in orderList,
 * and then calls showInfo, which either refreshes the adapter or shows the empty image. The
 * adapter draws each row by its status code, and rows with status "1" get cancel and pay actions.
 * The isLoading and isEnd flags gate onScroll so that only one page request runs at a time and
 * none are sent after an empty page.
 */
package com.brabevel.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.activity.OrderDetailActivity;
import com.brabevel.activity.SettleAccountActivity;
import com.brabevel.bean.OrderBean;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.view.MyProgressDialog;

import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends Fragment implements AbsListView.OnScrollListener {
	private View rootView;
	/**
	 * Shared by the loader, the adapter and cancelOrder. Rows are only appended, except when the
	 * list is cleared for a server page of "1" or on logout.
	 */
	private ArrayList<OrderBean> orderList = new ArrayList<OrderBean>();
	/**
	 * Holds the last page requested and is raised before sending, so 0 means nothing has been
	 * requested and the next request sends page 1.
	 */
	private int curPage = 0;// 当前页码
	private boolean isLoading = false;// 是否正在加载数据
	private boolean isEnd = false;// 是否到了最后一页
	private ListView lvContent;
	private ImageView ivEmpty;// 订单为空时显示的图片
	/**
	 * Created the first time there are rows to show, so the footer is added only once.
	 */
	private OrderListAdapter adapter;
	private Resources resources;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept in rootView and reused, so inflation and initUI run only on
		// the first call and later calls return the same view.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.fragment_order, null);
			resources = getResources();
			initUI();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume so that logging in or out elsewhere is reflected when the user
		// returns to this screen.
		boolean isLogin = SharedPreUtils.getBoolean("is_login", false);
		if (isLogin) {
			curPage = 0;// 当前页码
			isLoading = false;// 是否正在加载数据
			isEnd = false;// 是否到了最后一页
			lvContent.setSelection(0);
			// curPage was reset to 0 above, so this sends page 1. When the reply reports page "1",
			// onSuccess clears the old rows instead of appending them a second time.
			requestOrderData();// 请求订单数据
		} else {
			// When logged out, clearing the list makes showInfo show the empty image and hide the
			// list.
			orderList.clear();
			showInfo();
		}
	}

	private void initUI() {
		lvContent = (ListView) rootView.findViewById(R.id.lv_my_order_content);
		ivEmpty = (ImageView) rootView.findViewById(R.id.iv_my_order_empty);
		// The fragment is its own scroll listener, and onScroll drives paging.
		lvContent.setOnScrollListener(this);
	}

	/**
	 * 请求订单数据
	 */
	private void requestOrderData() {
		// Worked example: after onResume, curPage goes from 0 to 1, and each later bottom hit
		// sends 2, 3 and so on. onFailure steps the counter back so that the same page is asked
		// for again.
		curPage++;
		// Set before the post so that the many onScroll calls during the request do not start
		// another one.
		isLoading = true;
		String url = "http://www.appserver.example//index.php?controller=app&action=myorderinfo";
		RequestParams param = new RequestParams();
		param.put("device", "android");
		param.put("uid", SharedPreUtils.getString("uid"));
		param.put("page", curPage + "");

		HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject jsonResult = jsonObject.getJSONObject("result");
					if (jsonResult != null) {
						// A missing "inforow" is treated as an empty page, which sets isEnd below.
						JSONArray orders = jsonResult.optJSONArray("inforow");
						// 没有订单列表时按空页处理
						if (orders == null) {
							orders = new JSONArray();
						}
						// 刷新数据
						String page = jsonResult.getString("page");
						// Whether to clear depends on the page number the server echoes back, not
						// on curPage.
						if ("1".equals(page)) {
							orderList.clear();
						}
						for (int i = 0; i < orders.length(); i++) {
							JSONObject order = orders.getJSONObject(i);
							OrderBean orderBean = new OrderBean();
							orderBean.setOrderID(order.getString("id"));
							orderBean.setOrderNum(order.getString("order_no"));
							orderBean.setProvince(order.getString("province"));
							orderBean.setCity(order.getString("city"));
							orderBean.setArea(order.getString("area"));
							orderBean.setAddress(order.getString("address"));
							orderBean.setTime(order.getString("create_time"));
							orderBean.setState(order.getString("status"));
							orderBean.setPay_type(order.getString("pay_type"));
							orderBean.setTotalAmount(order
									.getString("order_amount"));
							orderList.add(orderBean);
						}
						// An empty page stops further paging through onScroll, and only onResume
						// resets isEnd.
						if (orders.length() < 1) {
                            isEnd = true;
							Toast.makeText(getActivity(), "没有更多订单了",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs even after a JSONException, so any rows parsed before the error stay
				// in the list and are shown.
				isLoading = false;
				showInfo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// 这一页没有拿到，下次滑到底部时重新请求
				curPage--;
				isLoading = false;
			}
		});
	}

	/**
	 * 显示订单数据
	 */
	private void showInfo() {
		if (orderList.size() > 0) {// 订单不为空
			// The footer is a plain view 40 pixels tall and is added before the adapter is set.
			// Later refreshes only notify the adapter.
			if (adapter == null) {
				View foot = new View(getActivity());
				foot.setBackgroundColor(resources
						.getColor(R.color.gray_bg));
				foot.setMinimumHeight(40);
				lvContent.addFooterView(foot);
				adapter = new OrderListAdapter();
				lvContent.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			lvContent.setVisibility(View.VISIBLE);
			ivEmpty.setVisibility(View.GONE);
		} else {
			ivEmpty.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
		}

	}

	/**
	 * 取消订单
	 */
	private void cancelOrder(final OrderBean orderBean) {
		// The dialog is hidden in the finally block on success and in onFailure on error.
		MyProgressDialog.dialogShow(getActivity());
		String url = "http://www.appserver.example//index.php?controller=app&action=cancelorder";
		RequestParams param = new RequestParams();
		param.put("device", "android");
		param.put("uid", SharedPreUtils.getString("uid"));
		param.put("orderid", orderBean.getOrderID());
		param.put("orderno", orderBean.getOrderNum());

		HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, param, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String code = jsonObject.getString("code");
					// A code of "0" means the cancel succeeded. The bean is then set to "3", which
					// getView draws as cancelled, so the row updates without reloading the list.
					if (code != null && code.equals("0")) {
						Toast.makeText(getActivity(), "订单取消成功",
								Toast.LENGTH_SHORT).show();
						orderBean.setState("3");
						showInfo();
					} else {
						// If "message" is absent, getString throws, the exception is swallowed,
						// and the finally block still hides the dialog.
						Toast.makeText(getActivity(),
								jsonObject.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getActivity(), "订单取消失败", Toast.LENGTH_SHORT)
						.show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	/**
	 * 我的订单listView数据的适配器
	 */
	class OrderListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orderList.size();
		}

		@Override
		public OrderBean getItem(int position) {
			return orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id because the rows carry no separate numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row caches its child views in a ViewHolder stored as the tag, and a recycled
			// row reads that holder back.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_my_order, null);
				viewHolder.tvOrderNumber = (TextView) convertView
						.findViewById(R.id.tv_item_my_order_number);
				viewHolder.tvOrderAmount = (TextView) convertView
						.findViewById(R.id.tv_item_my_order_amount);
				viewHolder.tvAddress = (TextView) convertView
						.findViewById(R.id.tv_item_my_order_address);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_item_my_order_time);
				viewHolder.ivState = (ImageView) convertView
						.findViewById(R.id.iv_item_my_order_state);
				viewHolder.tvState = (TextView) convertView
						.findViewById(R.id.tv_item_my_order_state);
				viewHolder.llOption = (LinearLayout) convertView
						.findViewById(R.id.ll_item_my_order_option);
				viewHolder.btnCancel = (Button) convertView
						.findViewById(R.id.btn_item_order_cancel);
				viewHolder.btnPay = (Button) convertView
						.findViewById(R.id.btn_item_order_pay);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final OrderBean orderBean = getItem(position);
			viewHolder.tvOrderNumber.setText(orderBean.getOrderNum());
			viewHolder.tvOrderAmount.setText("￥" + orderBean.getTotalAmount());
			// 设置订单地址
			if (!TextUtils.isEmpty(orderBean.getAddress())) {
				viewHolder.tvAddress.setText(orderBean.getAddress());
			}

			viewHolder.tvTime.setText(orderBean.getTime());

			// Only unpaid rows get actions. Clicking the state icon toggles the option bar that
			// holds the cancel and pay buttons.
			if ("1".equals(orderBean.getState())) {// 未付款
				viewHolder.ivState.setImageResource(R.drawable.order_unpaid);
				viewHolder.tvState.setText(resources.getString(R.string.str_unpaid));
				viewHolder.tvState.setTextColor(resources
						.getColor(R.color.red_theme));
				viewHolder.ivState.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (viewHolder.llOption.getVisibility() == View.GONE) {
							viewHolder.llOption.setVisibility(View.VISIBLE);
						} else {
							viewHolder.llOption.setVisibility(View.GONE);
						}
					}
				});
				viewHolder.btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The bean captured for this position is passed in, so the cancel applies
						// to the row that was clicked.
						cancelOrder(orderBean);
					}
				});
				viewHolder.btnPay.setBackgroundResource(R.drawable.shape_btn_red);
				viewHolder.btnPay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The pay screen receives the same order_no and order_id extras that the
						// row click sends to the detail screen.
						Intent intent = new Intent(getActivity(),
								SettleAccountActivity.class);
						intent.putExtra("order_no", orderBean.getOrderNum());
						intent.putExtra("order_id", orderBean.getOrderID());
						getActivity().startActivity(intent);
					}
				});
			} else if ("2".equals(orderBean.getState())) {// 已付款
				viewHolder.ivState.setImageResource(R.drawable.order_paid);
				viewHolder.tvState.setText(resources.getString(R.string.str_paid));
				viewHolder.tvState
						.setTextColor(resources.getColor(R.color.green));
				viewHolder.llOption.setVisibility(View.GONE);
				// The icon listener is cleared because a recycled row may still carry the listener
				// from an unpaid order.
				viewHolder.ivState.setOnClickListener(null);
			} else if ("3".equals(orderBean.getState())) {// 已取消
				viewHolder.ivState.setImageResource(R.drawable.order_timeout);
				viewHolder.tvState.setText(resources.getString(R.string.str_order_cancel));
				viewHolder.tvState.setTextColor(resources
						.getColor(R.color.gray_rbt_text));
				viewHolder.llOption.setVisibility(View.GONE);
				viewHolder.ivState.setOnClickListener(null);
			} else if ("4".equals(orderBean.getState())) {// 已超时
				viewHolder.ivState.setImageResource(R.drawable.order_timeout);
				viewHolder.tvState.setText(resources.getString(R.string.str_timeout));
				viewHolder.tvState.setTextColor(resources
						.getColor(R.color.gray_rbt_text));
				viewHolder.llOption.setVisibility(View.GONE);
				viewHolder.ivState.setOnClickListener(null);
			} else if ("5".equals(orderBean.getState())) {// 订单完成
				viewHolder.ivState.setImageResource(R.drawable.order_done);
				viewHolder.tvState.setText(resources.getString(R.string.str_done));
				viewHolder.tvState.setTextColor(resources
						.getColor(R.color.blue_btn));
				viewHolder.llOption.setVisibility(View.GONE);
				viewHolder.ivState.setOnClickListener(null);
			}

			// Tapping anywhere on the row, in any state, opens the order detail screen.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							OrderDetailActivity.class);
					intent.putExtra("order_no", orderBean.getOrderNum());
					intent.putExtra("order_id", orderBean.getOrderID());
					getActivity().startActivity(intent);
				}
			});

			return convertView;
		}

	}

	/**
	 * Holds one row's child views so that getView does not repeat findViewById on recycled rows.
	 */
	class ViewHolder {
		TextView tvOrderNumber;// 订单编号
		TextView tvOrderAmount;
		TextView tvTime;// 订单时间
		TextView tvAddress;// 订单地址
		TextView tvState;// 订单状态
		ImageView ivState;// 订单状态图标
		Button btnCancel;// 取消订单
		Button btnPay;// 订单支付
		LinearLayout llOption;// 订单操作选项
	}

	/**
	 * 判断是否滑到了底部
	 */
	private boolean isBottom() {
		// The count comes from the list's own adapter, which includes the footer. Worked example:
		// with 10 orders the count is 11, so the list is at the bottom when position 10, the
		// footer, is visible.
		return lvContent != null
				&& lvContent.getAdapter() != null
				&& lvContent.getLastVisiblePosition() == lvContent.getAdapter()
				.getCount() - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
		// onScroll fires very often, including on layout. The isEnd and isLoading guards keep one
		// bottom hit from sending several requests.
		if (isBottom() && !isEnd && !isLoading) {
			requestOrderData();
		}

	}

}
