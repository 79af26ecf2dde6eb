/*
 * Home screen fragment with a side drawer menu, an auto-rotating advert pager, a project grid and
 * a voice-order dialog. On the first view creation it wires the views and shows projects already
 * cached in the local database. It then posts three requests: projects, which are saved to the
 * database and redisplayed; adverts, which build the pager; and config, which supplies the
 * voice-order phone. One shared Runnable advances the pager every 3 seconds. It is removed on
 * pause and touch-down and reposted on resume and touch-up. A single onClick serves drawer items,
 * dialog buttons and header controls, branching on the stored login flag.
 */
package com.brabevel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.brabevel.R;
import com.brabevel.activity.AdvertDetailActivity;
import com.brabevel.activity.LoginActivity;
import com.brabevel.activity.LogoutActivity;
import com.brabevel.activity.MapActivity;
import com.brabevel.activity.MenuInfoActivity;
import com.brabevel.activity.ScoreActivity;
import com.brabevel.adapter.ProjectGrideViewAdapter;
import com.brabevel.bean.AdvertBean;
import com.brabevel.dao.ProjectDao;
import com.brabevel.db.ProjectController;
import com.brabevel.util.HttpClientUtil;
import com.brabevel.util.ImageLoaderUtil;
import com.brabevel.util.SharedPreUtils;

import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends Fragment implements View.OnClickListener{

	/**
	 * Kept across onCreateView calls so inflation, view wiring and the three network requests
	 * happen only once per fragment instance.
	 */
	private View rootView;
	private Context mContext;
	private Resources resources;
	private Button btnCity;// 城市
	private ViewPager vpAdvert;
	private RadioGroup rgDot;
	/**
	 * One ImageView per advert, in the same order as advertBeans; the pager adapter indexes both
	 * lists with the same modulus.
	 */
	private ArrayList<ImageView> advertImgs = new ArrayList<ImageView>();
	/**
	 * Appended to on each successful advert response and never cleared.
	 */
	private ArrayList<AdvertBean> advertBeans = new ArrayList<AdvertBean>();
	/**
	 * Replaced with the database copy every time showProjectGrideView runs.
	 */
	private ArrayList<ProjectDao> projectList = new ArrayList<ProjectDao>();
	private GridView gvProject;
	private LinearLayout llCall;// 语音下单
	/**
	 * Stays empty until the config response arrives; while empty, the dialog shows the unavailable
	 * text and the drawer shows nothing for logged-out users.
	 */
	private String voiceOrderPhone = "";// 语音下单电话
	private Dialog phoneDialog;// 语音下单对话框
	private TextView tvMenuPhone;// 侧边栏电话
	private DrawerLayout drawerLayout;
	private ImageView ivMenu;// 菜单
	private TextView tvMenuLogout;// 侧边栏注销

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Fragments can have onCreateView called again after their view is destroyed; reusing
		// rootView skips re-inflating and re-requesting. initUI must run before the other calls
		// because they and the request callbacks touch its views.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.fragment_home_page, null);
			mContext = getActivity();
			resources = getResources();
			initUI();
			// Shows cached projects immediately, before the network reply replaces them.
			showProjectGrideView();
			requestProjectData();
			requestAdvertData();
			requestConfigData();
		}
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Re-read on every resume because the login and logout screens launched from this fragment
		// can change the flag. Logged-in users see the logout label and their stored phone; others
		// see the login label and the service phone.
		boolean islogin = SharedPreUtils.getBoolean("is_login", false);
		if (islogin){
			tvMenuLogout.setText(resources.getString(R.string.str_logout));
			tvMenuPhone.setText(SharedPreUtils.getString("phone"));
		}else{
			tvMenuLogout.setText(resources.getString(R.string.str_menu_login));
			tvMenuPhone.setText(voiceOrderPhone);
		}
		// Rotation restarts only once adverts exist. Removing first keeps a single copy of action
		// queued, because two copies would each repost themselves and double the paging speed.
		if (!advertImgs.isEmpty()){
			vpAdvert.removeCallbacks(action);
			vpAdvert.postDelayed(action, 3000);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Closes the drawer so it is not left open when the user returns.
		drawerLayout.closeDrawers();
		// 不在前台时广告停止翻页
		vpAdvert.removeCallbacks(action);
	}

	/**
	 * Looks up every view this fragment uses and routes all clickable ones to this.onClick; it
	 * must run before any other method reads these fields.
	 */
	private void initUI(){
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.dl_home_page_menu);
		ivMenu = (ImageView) rootView.findViewById(R.id.iv_home_menu);
		btnCity = (Button) rootView.findViewById(R.id.btn_home_city);
		vpAdvert = (ViewPager) rootView.findViewById(R.id.vp_home_advert);
		rgDot = (RadioGroup) rootView.findViewById(R.id.rg_home_advert_dot);
		gvProject = (GridView) rootView.findViewById(R.id.gv_home_project);
		llCall = (LinearLayout) rootView.findViewById(R.id.ll_home_call);

		ivMenu.setOnClickListener(this);
		btnCity.setOnClickListener(this);
		llCall.setOnClickListener(this);
		
		rootView.findViewById(R.id.tv_item_menu_guide).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_about).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_area).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_agreement).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_recruit).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_responsibility).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_score).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_share).setOnClickListener(this);
		rootView.findViewById(R.id.tv_item_menu_logout).setOnClickListener(this);
		// The same view whose click listener was set a few lines above; it is kept so onResume can
		// switch its label.
		tvMenuLogout = (TextView) rootView.findViewById(R.id.tv_item_menu_logout);
		tvMenuPhone = (TextView) rootView.findViewById(R.id.tv_item_menu_phone);
	}
	
	/**
	 * 请求项目信息
	 */
	private void requestProjectData(){
		// On success, each entry of the "result" array (id, name, img) becomes a ProjectDao. The
		// stored table is replaced with these, and the grid is then re-read from the database.
		// Failures are ignored, so the cached grid stays.
		String url = "http://www.app-server.example//index.php?controller=app&action=getCategoryListTop";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, params,
				new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody){
						String string = new String(responseBody);
						try{
							JSONArray jsonArray = new JSONObject(string).getJSONArray("result");
							projectList.clear();
							for (int i = 0; i < jsonArray.length(); i++){
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								ProjectDao projectBean = new ProjectDao();
								projectBean.setProjectId(jsonObject.getString("id"));
								projectBean.setName(jsonObject.getString("name"));
								projectBean.setImgUrl(jsonObject.getString("img"));
								projectList.add(projectBean);
							}
							// Persisted before redisplay, because showProjectGrideView reads from
							// the database rather than from this list.
							ProjectController.addOrUpdate(projectList);
						}catch (JSONException e){
							e.printStackTrace();
						}
						// Runs even after a parse error and then redraws from whatever the
						// database holds.
						showProjectGrideView();
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody, Throwable error){
					}
					

				});
	}
	
	/**
	 * 请求配置信息
	 */
	private void requestConfigData(){
		// Reads result.phone into voiceOrderPhone. It updates the drawer phone by the same login
		// rule as onResume, so a reply arriving after resume still shows the right number.
		String url = "http://www.app-server.example//index.php?controller=app&action=getconfig";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		HttpClientUtil.getInstance(getActivity()).post(getActivity(), url, params,
				new AsyncHttpResponseHandler(){


					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody){
						String string = new String(responseBody);
						try{
							JSONObject result = new JSONObject(string).getJSONObject("result");
							voiceOrderPhone = result.getString("phone");
							boolean islogin = SharedPreUtils.getBoolean("is_login", false);
							if (islogin){
								tvMenuPhone.setText(SharedPreUtils.getString("phone"));
							}else{
								tvMenuPhone.setText(voiceOrderPhone);
							}
						}catch (JSONException e){
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody, Throwable error){
						
					}
				});
	}

	private void requestAdvertData(){
		// Each advert needs name, url, img and content. A missing key throws, which ends parsing
		// and skips showAdvert, so no pager is shown. An empty array also leaves the pager unset
		// and rotation never started.
		String url = "http://www.app-server.example//index.php?controller=app&action=index";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		HttpClientUtil.getInstance(mContext).post(mContext, url, params,
				new AsyncHttpResponseHandler(){


					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody){
						String string = new String(responseBody);
						try{
							JSONArray jsonArray = new JSONObject(string)
									.getJSONArray("result");
							if (jsonArray.length() > 0){
								for (int i = 0; i < jsonArray.length(); i++){
									// Each element is turned back into a string and parsed again
									// as its own JSONObject.
									JSONObject advertJson = new JSONObject(jsonArray
											.get(i).toString());
									AdvertBean advertBean = new AdvertBean();
									advertBean.setName(advertJson.getString("name"));
									advertBean.setUrl(advertJson.getString("url"));
									advertBean.setImage(advertJson.getString("img"));
									advertBean.setContent(advertJson.getString("content"));
									advertBeans.add(advertBean);
								}
								// Called only after at least one advert was added, so advertBeans
								// is non-empty whenever the adapter uses it as a divisor.
								showAdvert();
							}
						}catch (JSONException e){
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody, Throwable error){
					}
				});
	}
	
	
	/**
	 * Builds one full-stretch ImageView per advert, loading the image from the server base plus
	 * the advert's relative img path. Tapping an image opens the detail screen only when the
	 * advert has content. It then installs the adapter and listeners and schedules the first page
	 * turn after 3000 ms.
	 */
	private void showAdvert(){
		for (int i = 0; i < advertBeans.size(); i++){
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			final AdvertBean advertBean = advertBeans.get(i);
			ImageLoaderUtil.DisplayImage("http://www.app-server.example/" + advertBean.getImage(), imageView, 0);
			imageView.setOnClickListener(new View.OnClickListener(){


				@Override
				public void onClick(View v){
					try{
						String content = advertBean.getContent();
						String name = advertBean.getName();
						if (!TextUtils.isEmpty(content)){
							Intent intent = new Intent(mContext,
									AdvertDetailActivity.class);
							intent.putExtra("content", content);
							intent.putExtra("name", name);
							startActivity(intent);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			advertImgs.add(imageView);
			// At most seven dots are made visible; adverts after the seventh get no dot.
			if (i < 7){
				rgDot.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}
		AdvertPagerAdapter pagerAdapter = new AdvertPagerAdapter(advertImgs);
		vpAdvert.setAdapter(pagerAdapter);
		vpAdvert.setOnPageChangeListener(new AdvertPageChangeListener());
		vpAdvert.setOnTouchListener(new PagerTouchListener());
		if (vpAdvert != null){
			vpAdvert.postDelayed(action, 3000);
		}
	}
	
	/**
	 * Reports a very large count so the pager can keep moving forward without reaching an end, and
	 * maps each position onto the real list by modulo. For example, with 3 adverts position 7
	 * gives 7 % 3 = 1, the second image. Because one ImageView serves many positions,
	 * instantiateItem detaches it before adding it, and destroyItem does nothing so a shared view
	 * is never pulled out from under a visible page.
	 */
	class AdvertPagerAdapter extends PagerAdapter{

		private ArrayList<ImageView> mImageList;

		public AdvertPagerAdapter(ArrayList<ImageView> imageList){
			this.mImageList = imageList;
		}

		@Override
		public int getCount(){
			return 100000000;
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			return view == object;
		}

		@Override
		public void destroyItem(final ViewGroup container, int position, Object object){
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position){
			container.removeView(mImageList.get(position
					% advertBeans.size()));
			container.addView(mImageList.get(position
					% advertBeans.size()));
			return mImageList.get(position % advertBeans.size());
		}

	}

	class AdvertPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state){

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

		}

		/**
		 * Checks only the dot at position modulo the advert count and unchecks the rest, bounded
		 * by the number of dots. For example, with 3 adverts position 4 checks dot 1.
		 */
		@Override
		public void onPageSelected(int position){
			for (int i = 0; i < advertBeans.size() && i < rgDot.getChildCount(); i++){
				if (position % (advertBeans.size()) == i){
					((RadioButton) rgDot.getChildAt(i)).setChecked(true);
				} else{
					((RadioButton) rgDot.getChildAt(i)).setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Holds rotation while a finger is down and restarts a full 3-second wait on release.
	 * Returning false lets the pager still handle the swipe itself.
	 */
	class PagerTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event){
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					vpAdvert.removeCallbacks(action);
					break;
				case MotionEvent.ACTION_UP:
					if (vpAdvert != null){
						vpAdvert.removeCallbacks(action);
						vpAdvert.postDelayed(action, 3000);
					}
					break;
				default:
					break;
			}
			return false;
		}

	}
	
	/**
	 * Moves one page forward with smooth scrolling and reposts itself, so one posted copy keeps
	 * paging until removeCallbacks is called.
	 */
	private Runnable action = new Runnable(){


		@Override
		public void run(){
			int currentItem = vpAdvert.getCurrentItem();
			vpAdvert.setCurrentItem(currentItem + 1, true);
			vpAdvert.postDelayed(action, 3000);
		}
	};
	
	/**
	 * 绑定
	 */
	private void showProjectGrideView(){
		// Re-reads the whole table each time and binds a new adapter; an empty database or a
		// database error gives an empty grid.
		projectList = ProjectController.queryAll();
		ProjectGrideViewAdapter adapter = new ProjectGrideViewAdapter(getActivity(), projectList);
		gvProject.setAdapter(adapter);
	}
	
	/**
	 * 语音下单
	 */
	private void voiceOrder(){
		// A new dialog is built on each tap. Its two buttons report to this fragment's onClick,
		// which dials or cancels.
		phoneDialog = new Dialog(mContext, R.style.DialogThemeNoTitle);
		phoneDialog.setContentView(R.layout.dialog_voice_order);
		TextView tvDialogCall = (TextView) phoneDialog
				.findViewById(R.id.tv_voice_order_call);
		if (!TextUtils.isEmpty(voiceOrderPhone)){
			tvDialogCall.setText(voiceOrderPhone);
		} else{
			tvDialogCall.setText("暂时无法语音下单");
		}
		tvDialogCall.setOnClickListener(this);
		phoneDialog.findViewById(R.id.tv_voice_order_cancle).setOnClickListener(this);
		phoneDialog.show();
	}
	
	private void shareApp(){
		// 初始化ShareSDK  
		ShareSDK.initSDK(mContext);
		// 创建OnekeyShare实例  
		OnekeyShare oks = new OnekeyShare();
		// Shares with a fixed title and empty text.
		oks.setTitle("微洗");
		oks.setText("");
		oks.show(mContext);
	}

	@Override
	public void onClick(View v){
		// The login flag is read once per click. Every click, including the dialog buttons, also
		// closes the drawer.
		boolean islogin = SharedPreUtils.getBoolean("is_login", false);
		drawerLayout.closeDrawers();
		Intent intent = null;
		switch (v.getId()){
			case R.id.tv_voice_order_call:// 语音下单电话			
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call; if the config has not arrived, the number is empty.
				Intent phoneIntent = new Intent(
						Intent.ACTION_DIAL,
						Uri.fromParts("tel", voiceOrderPhone, null));
				startActivity(phoneIntent);
				phoneDialog.cancel();
				break;
			case R.id.tv_voice_order_cancle:// 取消语音下单				
				phoneDialog.cancel();
				break;
			case R.id.iv_home_menu:
				drawerLayout.openDrawer(Gravity.START);
				break;
			case R.id.btn_home_city:
				 intent = new Intent(mContext,MapActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_call:
				voiceOrder();
				break;
			// These drawer items all open MenuInfoActivity and differ only in the integer "id"
			// extra.
			case R.id.tv_item_menu_guide:
				intent = new Intent(mContext,MenuInfoActivity.class);
				intent.putExtra("id", 5);
				startActivity(intent);
				break;
			case R.id.tv_item_menu_about:
				intent = new Intent(mContext,MenuInfoActivity.class);
				intent.putExtra("id", 3);
				startActivity(intent);
				break;
			case R.id.tv_item_menu_area:
				intent = new Intent(mContext,MenuInfoActivity.class);
				intent.putExtra("id", 1);
				startActivity(intent);
				break;
			case R.id.tv_item_menu_agreement:
				intent = new Intent(mContext,MenuInfoActivity.class);
				intent.putExtra("id", 2);
				startActivity(intent);
				break;
			case R.id.tv_item_menu_recruit:
				intent = new Intent(mContext,MenuInfoActivity.class);
				intent.putExtra("id", 6);
				startActivity(intent);
				break;
			case R.id.tv_item_menu_responsibility:
				intent = new Intent(mContext,MenuInfoActivity.class);
				intent.putExtra("id", 4);
				startActivity(intent);
				break;
			case R.id.tv_item_menu_score:
				// The score page requires login; otherwise the login screen opens instead.
				if(islogin){
					intent = new Intent(mContext,ScoreActivity.class);
					startActivity(intent);
				}else{
					intent = new Intent(mContext,LoginActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.tv_item_menu_share:
				shareApp();
				break;
			case R.id.tv_item_menu_logout:
				// This drawer item is labelled logout or login by onResume and opens the matching
				// screen here.
				if(islogin){
					intent = new Intent(mContext,LogoutActivity.class);
					startActivity(intent);
				}else{
					intent = new Intent(mContext,LoginActivity.class);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}

}
