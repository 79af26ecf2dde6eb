/*
 * Order-placing screen for one project: it fetches the project's child categories, shows up to
 * seven of them as tabs over a ViewPager of PlaceOrderFragment pages, and shows a running count
 * and price of the selected cart goods. The cart lives in the shared StaticValues.myGoodsList,
 * reloaded from the local store on every resume while logged in and summed by showOrderNumber. Tab
 * taps and swipes both go through the pager, whose page-change listener calls switchPage to
 * recolour the tab headers. Broadcasts refresh the totals when goods are ordered and close the
 * screen after payment.
 */
package com.brabevel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.bean.ProjectChildBean;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.db.CartGoodsController;
import com.brabevel.fragment.PlaceOrderFragment;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.SharedPreUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页-下订单
 */
public class PlaceOrderActivity extends FragmentActivity implements View.OnClickListener {
	private ViewPager vpContent;
	private ImageView ivBasket;
	private TextView tvNumber;
	private TextView tvPrice;
	
	private Resources mResources;
	/**
	 * One entry per child category from the server; entry i feeds tab slot i and the fragment at
	 * pager position i.
	 */
	private ArrayList<ProjectChildBean> projectChildList = new ArrayList<ProjectChildBean>();
	
	private String projectID;
	private String projectName;
	
	/**
	 * Seven fixed tab slots taken from the layout; initViewPager and switchPage both stop at index
	 * 6 to stay inside these arrays.
	 */
	private LinearLayout[] llProjects = new LinearLayout[7];
	private TextView[] tvProjects = new TextView[7];
	private View[] vLiners = new View[7];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_place_order);
		
		mResources = getResources();
		
		// The project id is sent as parent_id to fetch its child categories; the name only sets
		// the title.
		projectID = getIntent().getStringExtra("id");
		projectName = getIntent().getStringExtra("name");
		initUI();
		requestGoodsData();
		// The receiver registered here is removed in onDestroy, so it is live for the whole life
		// of the screen.
		registerReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on every resume makes the totals reflect changes made in the basket or confirm
		// screens after returning here.
		getCartData();
		showOrderNumber();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}
	
	private void initUI(){
		findViewById(R.id.iv_place_order_back).setOnClickListener(this);
		findViewById(R.id.btn_place_order_city).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_place_order_title);
		llProjects[0] = (LinearLayout) findViewById(R.id.ll_place_order_project1);
		llProjects[1] = (LinearLayout) findViewById(R.id.ll_place_order_project2);
		llProjects[2] = (LinearLayout) findViewById(R.id.ll_place_order_project3);
		llProjects[3] = (LinearLayout) findViewById(R.id.ll_place_order_project4);
		llProjects[4] = (LinearLayout) findViewById(R.id.ll_place_order_project5);
		llProjects[5] = (LinearLayout) findViewById(R.id.ll_place_order_project6);
		llProjects[6] = (LinearLayout) findViewById(R.id.ll_place_order_project7);
		// Every slot layout reuses the same child ids, so each text view and underline is looked
		// up inside its own slot.
		for (int i = 0; i < 7; i++) {
			tvProjects[i] = (TextView) llProjects[i].findViewById(R.id.tv_place_order_project);
			vLiners[i] = llProjects[i].findViewById(R.id.v_place_order_liner);
			llProjects[i].setOnClickListener(this);
		}
		vpContent = (ViewPager) findViewById(R.id.vp_place_order_content);
		ivBasket = (ImageView) findViewById(R.id.iv_place_order_basket);
		tvNumber = (TextView) findViewById(R.id.tv_place_order_number);
		tvPrice = (TextView) findViewById(R.id.tv_place_order_cost);
		
		// A limit of 6 pages on each side keeps all seven possible fragments alive, so switching
		// tabs does not recreate them.
		vpContent.setOffscreenPageLimit(6);
		
		ivBasket.setOnClickListener(this);
		findViewById(R.id.btn_place_order_ok).setOnClickListener(this);
		
		// Falls back to a fixed title when the intent carried no name.
		if(!TextUtils.isEmpty(projectName)){
			tvTitle.setText(projectName);
		}else{
			tvTitle.setText("下订单");
		}
	}
	
	private void requestGoodsData(){
		String url = "http://www.shop-server.example//index.php?controller=app&action=getCategoryByParentid";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("parent_id", projectID);
		
		HttpClientUtil.getInstance(this).post(this, url, params, 
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						// The list is cleared before parsing; if parsing fails partway, it keeps
						// the entries read so far, and the tabs below are still built from them.
						projectChildList.clear();
						
						JSONObject json = new JSONObject(result);
						JSONArray dataArray = json.getJSONArray("result");
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataJson = dataArray.getJSONObject(i);
							ProjectChildBean childBean = new ProjectChildBean();
							childBean.setId(dataJson.getString("id"));
							childBean.setName(dataJson.getString("name"));
							projectChildList.add(childBean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					
					// Tabs are built even after a parse error, then the first tab is highlighted
					// to match the pager's starting page.
					initViewPager();
					switchPage(0);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}
		});
	}
	
	private void getCartData(){
		// Only logged-in users reload the cart; otherwise the shared list keeps whatever it
		// already held.
		if(SharedPreUtils.getBoolean("is_login", false)){
			StaticValues.myGoodsList = CartGoodsController.queryByMyGoods();
		}
	}
	
	private void initViewPager(){
		// All slots are hidden first so that only those given a category become visible.
		for (int i = 0; i < 7; i++) {
			llProjects[i].setVisibility(View.GONE);
		}
		
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		for (int i = 0; i < projectChildList.size(); i++) {
			// Categories beyond the seventh get neither a slot nor a page.
			if(i >= 7){
				break;
			}
			
			PlaceOrderFragment fragment = new PlaceOrderFragment();
			Bundle b = new Bundle();
			// Each fragment learns which child category to show through the "id" argument.
			b.putString("id", projectChildList.get(i).getId());
			fragment.setArguments(b);
			
			fragmentList.add(fragment);
			
			llProjects[i].setVisibility(View.VISIBLE);
			tvProjects[i].setText(projectChildList.get(i).getName());
		}
		vpContent.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
		// Both swipes and tab taps (which call setCurrentItem) arrive here, so switchPage is the
		// single place where the tab highlight is updated.
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switchPage(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * Sums quantity and price times quantity over the selected cart entries only; e.g. selected
	 * items 3.5 x2 and 10.0 x1 give a badge of 3 and "￥17.0".
	 */
	private void showOrderNumber(){
		int goodsNumber = 0;
		double goodsPrice = 0.0;
		
		for (CartGoodsDao dao : StaticValues.myGoodsList) {
			if(dao.isSelected()){
				goodsNumber += dao.getNumber();
				goodsPrice += dao.getPrice() * dao.getNumber();
			}
		}
		
		if(goodsNumber > 0){
			tvNumber.setVisibility(View.VISIBLE);
			tvNumber.setText(goodsNumber + "");
		}else{
			tvNumber.setVisibility(View.GONE);
		}
		
		if(goodsPrice > 0){
			DecimalFormat df = new DecimalFormat("#####0.0");
			tvPrice.setText("￥" + df.format(goodsPrice));
		}else{
			// With nothing selected, the badge is hidden and the price reads "￥0.0".
			tvPrice.setText("￥" + 0.0);
		}
	}
	
	private void switchPage(int p){
		// Bounded by both the category count and the seven slots, so only visible tabs are
		// recoloured.
		for (int i = 0; i < projectChildList.size() && i < 7; i++) {
			if(p == i){
				tvProjects[i].setTextColor(mResources.getColor(R.color.red_theme));
				vLiners[i].setBackgroundColor(mResources.getColor(R.color.red_theme));
			}else{
				tvProjects[i].setTextColor(mResources.getColor(R.color.gray_menu_text));
				vLiners[i].setBackgroundColor(mResources.getColor(R.color.gray_rbt_img));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_place_order_back:// 返回
			finish();
			break;
		case R.id.btn_place_order_city:// 所在城市
			Intent mapIntent = new Intent(this, MapActivity.class);
			startActivity(mapIntent);
			break;
		case R.id.ll_place_order_project1:
			vpContent.setCurrentItem(0);
			break;
		case R.id.ll_place_order_project2:
			vpContent.setCurrentItem(1);
			break;
		case R.id.ll_place_order_project3:
			vpContent.setCurrentItem(2);
			break;
		case R.id.ll_place_order_project4:
			vpContent.setCurrentItem(3);
			break;
		case R.id.ll_place_order_project5:
			vpContent.setCurrentItem(4);
			break;
		case R.id.ll_place_order_project6:
			vpContent.setCurrentItem(5);
			break;
		case R.id.ll_place_order_project7:
			vpContent.setCurrentItem(6);
			break;
		case R.id.btn_place_order_ok://确认
			// Confirming needs a login and at least one selected unit; without a login it opens
			// the login screen instead.
			if(SharedPreUtils.getBoolean("is_login", false)){
				int goodsNumber = 0;
				for (CartGoodsDao dao : StaticValues.myGoodsList) {
					if(dao.isSelected()){
						goodsNumber += dao.getNumber();
					}
				}
				if(goodsNumber > 0){
					Intent intent = new Intent(this, ConfirmOrderActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(this, "您还没有下单哦", Toast.LENGTH_SHORT).show();
				}
			}else{
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.iv_place_order_basket://购物篮
			if(SharedPreUtils.getBoolean("is_login", false)){
				Intent intent = new Intent(this, MyBasketActivity.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// "place_order_success" recomputes the totals from the shared list; "payment_success"
			// closes this screen.
			if(action.equals("place_order_success")){//数量更新广播
				showOrderNumber();
			} else if(action.equals("payment_success")){
				finish();
			}
		}
	};
	
	/**
	 * The same receiver is registered under two filters; the single unregisterReceiver call in
	 * onDestroy removes both registrations.
	 */
	private void registerReceiver(){
		IntentFilter placeOrder = new IntentFilter();
		placeOrder.addAction("place_order_success");
		registerReceiver(myReceiver, placeOrder);
		
		IntentFilter payment = new IntentFilter();
		payment.addAction("payment_success");
		registerReceiver(myReceiver, payment);
	}
	
	/**
	 * Serves a fixed, prebuilt list of fragments, so getItem hands back the same instance for a
	 * position every time.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter{
		private ArrayList<Fragment> fragmentsList;

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentsList.get(position);
		}
		
		/**
		 * Delegates to the default position result, so existing pages are kept rather than rebuilt
		 * when the data set changes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}
}
