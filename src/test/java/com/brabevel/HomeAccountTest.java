/*
 * Robolectric tests of the home screen, the side drawer and the account flows (login, register,
 * find password, change password, logout), driving the real activities against ShopServer. A test
 * starts MainActivity, clicks views, creates each activity the app starts through nextActivity,
 * and reads the resulting toasts or stored preferences. comeBack replays the lifecycle of
 * returning to MainActivity, so anything it does on restart and resume takes effect. serverLock
 * holds the server's lock so a test can see the screen before any answer arrives. Private helpers
 * fill each form and return the toast from its submit button.
 */
package com.brabevel;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brabevel.activity.AdvertDetailActivity;
import com.brabevel.activity.ChangePwdActivity;
import com.brabevel.activity.FindPwdFirstActivity;
import com.brabevel.activity.FindPwdSecondActivity;
import com.brabevel.activity.LoginActivity;
import com.brabevel.activity.LogoutActivity;
import com.brabevel.activity.MainActivity;
import com.brabevel.activity.MapActivity;
import com.brabevel.activity.MenuInfoActivity;
import com.brabevel.activity.PlaceOrderActivity;
import com.brabevel.activity.RegisterActivity;
import com.brabevel.activity.ScoreActivity;
import com.brabevel.bean.AddressBean;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.dao.ProjectDao;
import com.brabevel.db.ProjectController;
import com.brabevel.util.SharedPreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeAccountTest extends AppTestBase {

	/**
	 * Written in List.toString form so it can be compared directly with names(); the order of the
	 * names matters.
	 */
	private static final String PROJECTS = "[洗衣, 洗鞋, 奢侈品, 家纺]";

	// each tab shows its fragment and colours the labels
	@Test
	public void tabsShowTheirFragments() {
		MainActivity main = startApp();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_main_button);
		FragmentManager fm = main.getSupportFragmentManager();
		// Tab children are indexed 0 for home, 1 for orders and 2 for the personal centre; each
		// index maps to a fragment tag.
		assertTrue(fm.findFragmentByTag("HomePageFragment").isVisible());
		tabs.getChildAt(2).performClick();
		assertTrue(fm.findFragmentByTag("PersonalCenterFragment").isVisible());
		assertFalse(fm.findFragmentByTag("HomePageFragment").isVisible());
		int red = main.getResources().getColor(R.color.red_rbt_text);
		int gray = main.getResources().getColor(R.color.gray_rbt_text);
		assertEquals(red, ((RadioButton) tabs.getChildAt(2)).getCurrentTextColor());
		assertEquals(gray, ((RadioButton) tabs.getChildAt(0)).getCurrentTextColor());
		// While tab 2 is selected, the middle button keeps white text rather than the gray of the
		// other unselected tab.
		assertEquals(main.getResources().getColor(R.color.white), ((RadioButton) tabs.getChildAt(1)).getCurrentTextColor());
		tabs.getChildAt(1).performClick();
		assertTrue(fm.findFragmentByTag("OrderFragment").isVisible());
		assertFalse(fm.findFragmentByTag("PersonalCenterFragment").isVisible());
		tabs.getChildAt(0).performClick();
		assertTrue(fm.findFragmentByTag("HomePageFragment").isVisible());
		assertEquals(red, ((RadioButton) tabs.getChildAt(0)).getCurrentTextColor());
		assertEquals(gray, ((RadioButton) tabs.getChildAt(2)).getCurrentTextColor());
	}

	// payment_success makes the orders tab current when MainActivity starts again
	@Test
	public void paymentSuccessShowsOrdersOnReturn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The broadcast does not switch the tab at once; the switch happens on the next return to
		// the activity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("payment_success"));
		idle();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_main_button);
		assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());
		comeBack(controller);
		assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("OrderFragment").isVisible());
		// A second return keeps the orders tab, and after the user picks home, a further return
		// stays on home, so the broadcast takes effect only once.
		comeBack(controller);
		assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
		tabs.getChildAt(0).performClick();
		comeBack(controller);
		assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());
	}

	// back once toasts, twice within two seconds closes
	@Test
	public void backTwiceWithinTwoSecondsCloses() throws Exception {
		MainActivity main = startApp();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Sleeps real time past the two-second window; the next press therefore only toasts again,
		// and the press right after it closes the activity.
		Thread.sleep(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	// the grid shows the server's projects and a tap opens PlaceOrderActivity
	@Test
	public void projectTapOpensPlaceOrder() {
		final MainActivity main = startApp();
		// Waits both for the adapter's names and for four laid-out children, because clicking
		// getChildAt(1) needs the row views; the second project has id "2".
		waitUntil(() -> PROJECTS.equals(names(main)) && grid(main).getChildCount() == 4);
		grid(main).getChildAt(1).performClick();
		PlaceOrderActivity place = nextActivity(PlaceOrderActivity.class);
		assertEquals("2", place.getIntent().getStringExtra("id"));
		assertEquals("洗鞋", place.getIntent().getStringExtra("name"));
	}

	// the answer replaces the stored projects, which show at the next start before the server answers
	@Test
	public void storedProjectsShowBeforeTheServerAnswers() throws Exception {
		ProjectDao old = new ProjectDao();
		old.setProjectId("9");
		old.setName("旧项目");
		ProjectController.addOrUpdate(old);
		MainActivity first;
		// While the lock is held the server answers nothing, so the grid can only show what is
		// stored on the device.
		synchronized (serverLock()) {
			first = startApp();
			assertEquals("[旧项目]", names(first));
		}
		final MainActivity main = first;
		waitUntil(() -> PROJECTS.equals(names(main)));
		// Four rows rather than five shows that the answer replaced the stored project instead of
		// being added to it.
		assertEquals(4, ProjectController.queryAll().size());
		// Starting again under the lock shows the four projects stored from the earlier answer.
		synchronized (serverLock()) {
			assertEquals(PROJECTS, names(startApp()));
		}
	}

	// one dot per advert, the pager moves every three seconds, an advert without content opens nothing
	@Test
	public void advertsFillThePagerAndMove() {
		MainActivity main = startApp();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.vp_home_advert);
		waitUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 1);
		RadioGroup dots = (RadioGroup) main.findViewById(R.id.rg_home_advert_dot);
		int visible = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			visible += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// The server's default answer has three adverts, so three dots are visible.
		assertEquals(3, visible);
		assertEquals(0, pager.getCurrentItem());
		// The second advert has no content, so tapping it must start nothing.
		pager.getChildAt(1).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// idleFor advances the looper clock: nothing moves at 2900 ms, but by 3100 ms the pager is
		// on item 1 with dot 1 checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
		// Six more seconds means two more moves, to item 3; with three adverts, dot 0 is checked
		// again (3 mod 3 = 0).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(3, pager.getCurrentItem());
		assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());
	}

	// a refused project answer keeps the stored projects, no adverts leave the pager empty,
	// and adverts beyond the seven dots still page
	@Test
	public void homePageAnswersOutOfForm() {
		ProjectDao old = new ProjectDao();
		old.setProjectId("9");
		old.setName("旧项目");
		ProjectController.addOrUpdate(old);
		// ShopServer.answer replaces the reply for one action; code "1" makes the project request
		// a refusal.
		ShopServer.answer("getCategoryListTop", "{\"code\":\"1\",\"message\":\"忙\",\"result\":\"\"}");
		ShopServer.answer("index", "{\"code\":\"0\",\"message\":\"\",\"result\":[]}");
		MainActivity[] main = new MainActivity[1];
		// Waits for the three requests that starting MainActivity sends, so the assertions see
		// every answer already handled.
		answered(3, () -> main[0] = startApp());
		assertEquals("[旧项目]", names(main[0]));
		// An empty advert list leaves the pager without an adapter.
		assertNull(((ViewPager) main[0].findViewById(R.id.vp_home_advert)).getAdapter());
		StringBuilder adverts = new StringBuilder();
		// Builds eight adverts with empty content, one more than there are dots.
		for (int i = 0; i < 8; i++) {
			adverts.append(i == 0 ? "" : ",").append("{\"name\":\"广告\",\"url\":\"\",\"img\":\"a.png\",\"content\":\"\"}");
		}
		ShopServer.answer("index", "{\"code\":\"0\",\"message\":\"\",\"result\":[" + adverts + "]}");
		MainActivity again = startApp();
		final ViewPager pager = (ViewPager) again.findViewById(R.id.vp_home_advert);
		waitUntil(() -> pager.getAdapter() != null);
		// Item 7 is the eighth advert, which has no dot of its own; moving there must not leave
		// dot 0 checked.
		pager.setCurrentItem(7);
		idle();
		assertFalse(((RadioButton) ((RadioGroup) again.findViewById(R.id.rg_home_advert_dot)).getChildAt(0)).isChecked());
	}

	// tapping an advert with content opens its detail: name as title, HTML content; back closes
	@Test
	public void advertOpensItsDetail() {
		MainActivity main = startApp();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.vp_home_advert);
		waitUntil(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		AdvertDetailActivity detail = nextActivity(AdvertDetailActivity.class);
		assertEquals("新用户优惠", text(detail, R.id.tv_advert_detail_title));
		TextView content = (TextView) detail.findViewById(R.id.tv_advert_detail_content);
		assertTrue(content.getText().toString().startsWith("新用户首单立减，欢迎体验。"));
		// The content holds exactly one image span; imagesShown then waits until its drawable has
		// a non-zero width.
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
		waitUntil(() -> imagesShown(content));
		click(detail, R.id.iv_advert_detail_back);
		assertTrue(detail.isFinishing());
	}

	// the drawer shows getconfig's phone; the voice-order dialog dials it
	@Test
	public void voiceOrderDialsTheConfigPhone() {
		final MainActivity main = startApp();
		// The drawer's phone comes from the getconfig answer, so the test waits for it before
		// opening the dialog.
		waitUntil(() -> "4008001234".equals(text(main, R.id.tv_item_menu_phone)));
		click(main, R.id.ll_home_call);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView call = (TextView) dialog.findViewById(R.id.tv_voice_order_call);
		assertEquals("4008001234", call.getText().toString());
		call.performClick();
		// Dial and chooser intents are read raw through started() rather than nextActivity,
		// because they name no app activity to build.
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getData().toString());
		assertFalse(dialog.isShowing());
	}

	// before getconfig answers the dialog cannot dial; cancel closes it
	@Test
	public void voiceOrderWithoutPhoneAndCancel() throws Exception {
		MainActivity main;
		// Clicking while the lock is held opens the dialog before getconfig has answered, so it
		// shows the no-phone text.
		synchronized (serverLock()) {
			main = startApp();
			click(main, R.id.ll_home_call);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("暂时无法语音下单", ((TextView) dialog.findViewById(R.id.tv_voice_order_call)).getText().toString());
		dialog.findViewById(R.id.tv_voice_order_cancle).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// the drawer's articles and the login agreement open MenuInfoActivity with their ids, titles and content
	@Test
	public void articlesOpenWithTheirIds() {
		MainActivity main = startApp();
		int[] items = {R.id.tv_item_menu_guide, R.id.tv_item_menu_about, R.id.tv_item_menu_area,
				R.id.tv_item_menu_agreement, R.id.tv_item_menu_recruit, R.id.tv_item_menu_responsibility};
		// Parallel arrays: the i-th drawer item must open MenuInfoActivity with ids[i], titles[i]
		// and content beginning with starts[i].
		int[] ids = {5, 3, 1, 2, 6, 4};
		String[] titles = {"新手指南", "关于我们", "服务范围", "服务协议", "招贤纳士", "责任说明"};
		String[] starts = {"新手指引：", "关于我们：", "服务区域：", "服务协议：", "招贤纳士：", "责任说明："};
		for (int i = 0; i < items.length; i++) {
			click(main, items[i]);
			MenuInfoActivity info = nextActivity(MenuInfoActivity.class);
			assertEquals(ids[i], info.getIntent().getIntExtra("id", 0));
			assertEquals(titles[i], text(info, R.id.tv_menu_info_title));
			waitForContent(info, starts[i]);
		}
		// While logged out, this drawer item opens the login screen, whose agreement link opens
		// article 7.
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		click(login, R.id.tv_login_agreement);
		MenuInfoActivity info = nextActivity(MenuInfoActivity.class);
		assertEquals(7, info.getIntent().getIntExtra("id", 0));
		assertEquals("服务条款", text(info, R.id.tv_menu_info_title));
		waitForContent(info, "协议政策：");
		click(info, R.id.iv_menu_info_back);
		assertTrue(info.isFinishing());
	}

	// score opens login when logged out; logged in it sends the rating and closes
	@Test
	public void scoreIsSentAndCloses() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		click(main, R.id.tv_item_menu_score);
		LoginActivity login = nextActivity(LoginActivity.class);
		assertEquals("登录成功", login(login, "13800138000", "1234567"));
		// Returning to MainActivity lets it take the new login into account before the score item
		// is clicked again.
		comeBack(controller);
		click(main, R.id.tv_item_menu_score);
		ScoreActivity score = nextActivity(ScoreActivity.class);
		// The rating starts at 4, shown as "4分".
		assertEquals("4分", text(score, R.id.tv_score_score));
		((RatingBar) score.findViewById(R.id.rb_score)).setRating(0);
		// A rating of 0 is refused on the device with a toast, and the screen stays open.
		assertEquals("请选择1到5分", tap(score, R.id.btn_score_submit));
		assertFalse(score.isFinishing());
		((RatingBar) score.findViewById(R.id.rb_score)).setRating(5);
		assertEquals("5分", text(score, R.id.tv_score_score));
		assertEquals("提交成功", tap(score, R.id.btn_score_submit));
		assertTrue(score.isFinishing());
	}

	// share opens Android's chooser titled 微洗
	@Test
	public void shareOpensTheChooser() {
		MainActivity main = startApp();
		click(main, R.id.tv_item_menu_share);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("微洗", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	// the home city button opens the map; back closes it
	@Test
	public void cityButtonOpensTheMap() {
		MainActivity main = startApp();
		click(main, R.id.btn_home_city);
		MapActivity map = nextActivity(MapActivity.class);
		assertEquals("厦门", text(map, R.id.tv_map_title));
		assertNotNull(map.findViewById(R.id.mv_map));
		click(map, R.id.iv_map_back);
		assertTrue(map.isFinishing());
	}

	// login stores the account and closes; the drawer then reads 注销 and the account's phone
	@Test
	public void loginStoresTheAccount() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		waitUntil(() -> "4008001234".equals(text(main, R.id.tv_item_menu_phone)));
		assertEquals("登录", text(main, R.id.tv_item_menu_logout));
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		assertEquals("登录成功", login(login, "13800138000", "1234567"));
		// Checks ShopServer.overTls for the login action.
		assertTrue(ShopServer.overTls("login"));
		assertTrue(login.isFinishing());
		assertTrue(SharedPreUtils.getBoolean("is_login", false));
		assertEquals("13800138000", SharedPreUtils.getString("phone"));
		assertEquals("1", SharedPreUtils.getString("uid"));
		// The balance is stored as the string "50.0", and the head image as an empty string.
		assertEquals("50.0", SharedPreUtils.getString("account_balance"));
		assertEquals("", SharedPreUtils.getString("head_img"));
		comeBack(controller);
		assertEquals("注销", text(main, R.id.tv_item_menu_logout));
		assertEquals("13800138000", text(main, R.id.tv_item_menu_phone));
	}

	// empty phone, empty password and an unticked agreement send nothing; a wrong password shows the server's message
	@Test
	public void loginChecksAndWrongPassword() {
		MainActivity main = startApp();
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		assertEquals("请输入手机号", login(login, "", "1234567"));
		// A password made only of a space counts as empty.
		assertEquals("请输入密码", login(login, "13800138000", " "));
		// The first tap unticks the agreement and the second tap at 520 ticks it again.
		click(login, R.id.iv_login_agree);
		assertEquals("请先阅读并同意服务条款", login(login, "13800138000", "1234567"));
		// No dialog was shown, which matches the check failing before anything was sent.
		assertNull(ShadowDialog.getLatestDialog());
		click(login, R.id.iv_login_agree);
		assertEquals("用户名或密码错误", login(login, "13800138000", "7654321"));
		assertFalse(login.isFinishing());
		assertFalse(SharedPreUtils.getBoolean("is_login", false));
	}

	// register with the SMS code returns phone and password, and the login screen logs in with them
	@Test
	public void registerThenLogsIn() {
		MainActivity main = startApp();
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		click(login, R.id.btn_login_register);
		RegisterActivity register = nextActivity(RegisterActivity.class);
		type(register, R.id.et_register_phone, "13900139000");
		assertEquals("验证码已发送", tap(register, R.id.btn_register_get_code));
		// codeFor returns the code the server issued for that phone.
		assertEquals("注册成功", register(register, ShopServer.codeFor("13900139000"), "abcdefg", "abcdefg"));
		assertTrue(ShopServer.overTls("register"));
		assertTrue(register.isFinishing());
		// Registration finishes with result code 1 and returns phone and pwd as extras.
		assertEquals(1, shadowOf(register).getResultCode());
		Intent result = shadowOf(register).getResultIntent();
		assertEquals("13900139000", result.getStringExtra("phone"));
		assertEquals("abcdefg", result.getStringExtra("pwd"));
		// Delivered by hand; the login screen then logs in with those values, finishes, and stores
		// the new user's uid "2" and balance "0.0".
		shadowOf(login).receiveResult(register.getIntent(), 1, result);
		waitUntil(() -> login.isFinishing());
		assertEquals("13900139000", SharedPreUtils.getString("phone"));
		assertEquals("2", SharedPreUtils.getString("uid"));
		assertEquals("0.0", SharedPreUtils.getString("account_balance"));
	}

	// phone, code and password checks; the server refuses a registered phone and a wrong code
	@Test
	public void registerChecks() {
		MainActivity main = startApp();
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		click(login, R.id.btn_login_register);
		RegisterActivity register = nextActivity(RegisterActivity.class);
		assertEquals("请输入手机号", tap(register, R.id.btn_register_get_code));
		// Eleven digits, but still rejected as a wrong phone number, both when getting a code and
		// when registering.
		type(register, R.id.et_register_phone, "12345678901");
		assertEquals("请输入正确的手机号", tap(register, R.id.btn_register_get_code));
		assertEquals("请输入正确的手机号", register(register, "123456", "abcdefg", "abcdefg"));
		type(register, R.id.et_register_phone, "13800138000");
		assertEquals("该手机号已注册", tap(register, R.id.btn_register_get_code));
		type(register, R.id.et_register_phone, "13900139000");
		assertEquals("验证码已发送", tap(register, R.id.btn_register_get_code));
		String code = ShopServer.codeFor("13900139000");
		assertEquals("请先输入验证码", register(register, "", "abcdefg", "abcdefg"));
		assertEquals("请输入密码", register(register, code, "", "abcdefg"));
		assertEquals("请确认新密码", register(register, code, "abcdefg", ""));
		assertEquals("两次输入的密码不一致", register(register, code, "abcdefg", "abcdefh"));
		// Six characters is refused; seven is the minimum.
		assertEquals("密码长度不能少于7位", register(register, code, "abcdef", "abcdef"));
		// Picks a code that is certainly different from the issued one.
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertEquals("验证码错误", register(register, wrong, "abcdefg", "abcdefg"));
		assertFalse(register.isFinishing());
	}

	// find password by SMS code; the new password logs in, the old one no longer does
	@Test
	public void findPasswordSetsANewOne() {
		MainActivity main = startApp();
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		click(login, R.id.tv_login_forget_pwd);
		FindPwdFirstActivity first = nextActivity(FindPwdFirstActivity.class);
		type(first, R.id.et_find_pwd_phone, "13800138000");
		assertEquals("验证码已发送", tap(first, R.id.btn_find_pwd_next));
		// The first step closes itself once the code is sent and passes the phone to the second
		// step, as checked at 613.
		assertTrue(first.isFinishing());
		FindPwdSecondActivity second = nextActivity(FindPwdSecondActivity.class);
		assertEquals("修改密码成功", findPwd(second, ShopServer.codeFor("13800138000"), "newpass1", "newpass1"));
		assertTrue(ShopServer.overTls("editpwd"));
		assertTrue(second.isFinishing());
		// The login screen opened earlier is still alive and is reused to try both passwords.
		assertEquals("用户名或密码错误", login(login, "13800138000", "1234567"));
		assertEquals("登录成功", login(login, "13800138000", "newpass1"));
	}

	// phone checks, only registered phones get a code, then code and password checks
	@Test
	public void findPasswordChecks() {
		MainActivity main = startApp();
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		click(login, R.id.tv_login_forget_pwd);
		FindPwdFirstActivity first = nextActivity(FindPwdFirstActivity.class);
		assertEquals("请输入注册手机号", tap(first, R.id.btn_find_pwd_next));
		// Ten digits, one short.
		type(first, R.id.et_find_pwd_phone, "1380013800");
		assertEquals("请输入正确的手机号", tap(first, R.id.btn_find_pwd_next));
		type(first, R.id.et_find_pwd_phone, "13900139000");
		assertEquals("该手机号未注册", tap(first, R.id.btn_find_pwd_next));
		assertFalse(first.isFinishing());
		type(first, R.id.et_find_pwd_phone, "13800138000");
		assertEquals("验证码已发送", tap(first, R.id.btn_find_pwd_next));
		FindPwdSecondActivity second = nextActivity(FindPwdSecondActivity.class);
		assertEquals("13800138000", second.getIntent().getStringExtra("phone"));
		String code = ShopServer.codeFor("13800138000");
		assertEquals("请先输入验证码", findPwd(second, "", "newpass1", "newpass1"));
		assertEquals("请输入新密码", findPwd(second, code, "", "newpass1"));
		assertEquals("请确认新密码", findPwd(second, code, "newpass1", ""));
		assertEquals("两次输入的密码不一致", findPwd(second, code, "newpass1", "newpass2"));
		assertEquals("密码长度不能少于7位", findPwd(second, code, "newpa1", "newpa1"));
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertEquals("验证码错误", findPwd(second, wrong, "newpass1", "newpass1"));
		assertFalse(second.isFinishing());
	}

	// change password checks, the server refuses a wrong old password; the new one logs in afterwards
	@Test
	public void changePasswordThenLogsIn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		click(main, R.id.tv_item_menu_logout);
		assertEquals("登录成功", login(nextActivity(LoginActivity.class), "13800138000", "1234567"));
		comeBack(controller);
		((RadioGroup) main.findViewById(R.id.rg_main_button)).getChildAt(2).performClick();
		click(main, R.id.ll_personal_change_pwd);
		ChangePwdActivity change = nextActivity(ChangePwdActivity.class);
		assertEquals("请输入旧密码", changePwd(change, "", "newpass1", "newpass1"));
		assertEquals("请输入新密码", changePwd(change, "1234567", "", "newpass1"));
		assertEquals("请确认新密码", changePwd(change, "1234567", "newpass1", ""));
		assertEquals("两次输入的密码不一致", changePwd(change, "1234567", "newpass1", "newpass2"));
		assertEquals("原密码错误", changePwd(change, "7654321", "newpass1", "newpass1"));
		assertFalse(change.isFinishing());
		assertEquals("修改密码成功", changePwd(change, "1234567", "newpass1", "newpass1"));
		assertTrue(change.isFinishing());
		((RadioGroup) main.findViewById(R.id.rg_main_button)).getChildAt(0).performClick();
		click(main, R.id.tv_item_menu_logout);
		click(nextActivity(LogoutActivity.class), R.id.btn_logout_exit);
		comeBack(controller);
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		assertEquals("用户名或密码错误", login(login, "13800138000", "1234567"));
		assertEquals("登录成功", login(login, "13800138000", "newpass1"));
	}

	// logout clears the login, the cart and the addresses; the drawer reads 登录 again
	@Test
	public void logoutClearsTheSession() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		waitUntil(() -> "4008001234".equals(text(main, R.id.tv_item_menu_phone)));
		click(main, R.id.tv_item_menu_logout);
		assertEquals("登录成功", login(nextActivity(LoginActivity.class), "13800138000", "1234567"));
		comeBack(controller);
		// Placeholder cart and address entries, so the test can see that logout empties both
		// lists.
		StaticValues.myGoodsList.add(new CartGoodsDao());
		StaticValues.addressList.add(new AddressBean());
		click(main, R.id.tv_item_menu_logout);
		LogoutActivity logout = nextActivity(LogoutActivity.class);
		assertEquals("注销成功", tap(logout, R.id.btn_logout_exit));
		assertTrue(logout.isFinishing());
		// The default is true, so this passes only if is_login was actually stored as false.
		assertFalse(SharedPreUtils.getBoolean("is_login", true));
		assertTrue(StaticValues.myGoodsList.isEmpty());
		assertTrue(StaticValues.addressList.isEmpty());
		comeBack(controller);
		assertEquals("登录", text(main, R.id.tv_item_menu_logout));
		// With no account, the drawer shows the getconfig phone again.
		assertEquals("4008001234", text(main, R.id.tv_item_menu_phone));
	}

	private static void comeBack(ActivityController<MainActivity> controller) {
		// The lifecycle Android runs when the user comes back to an activity that was stopped; the
		// idle runs anything those callbacks posted.
		controller.pause().stop().restart().start().resume();
		idle();
	}

	/** The shop-server stand-in answers nothing while a caller holds this. */
	private static Object serverLock() throws Exception {
		// Reads the private static LOCK field by reflection; `get(null)` works because the field
		// is static, and a missing field throws NoSuchFieldException.
		Field lock = ShopServer.class.getDeclaredField("LOCK");
		lock.setAccessible(true);
		return lock.get(null);
	}

	private static GridView grid(MainActivity main) {
		return (GridView) main.findViewById(R.id.gv_home_project);
	}

	private static String names(MainActivity main) {
		List<String> names = new ArrayList<String>();
		// Reads the names in adapter order, which fixes the order in the string compared with
		// PROJECTS.
		for (int i = 0; i < grid(main).getAdapter().getCount(); i++) {
			names.add(((ProjectDao) grid(main).getAdapter().getItem(i)).getName());
		}
		return names.toString();
	}

	private static Intent started() {
		// Returns the started intent without building an activity, for system actions such as dial
		// and the chooser.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	private static void waitForContent(final MenuInfoActivity info, final String start) {
		final TextView content = (TextView) info.findViewById(R.id.tv_menu_info_content);
		waitUntil(() -> content.getText().toString().startsWith(start) && imagesShown(content));
	}

	private static boolean imagesShown(TextView view) {
		Spanned text = (Spanned) view.getText();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			// A zero-width drawable is an image not yet loaded; text with no image spans counts as
			// shown.
			if (span.getDrawable().getBounds().width() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each form helper fills every field, taps the submit button and returns the toast that
	 * follows; the register helper leaves the phone field as it was.
	 */
	private static String login(LoginActivity login, String phone, String pwd) {
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_pwd, pwd);
		return tap(login, R.id.btn_login_login);
	}

	private static String register(RegisterActivity register, String code, String pwd, String again) {
		type(register, R.id.et_register_code, code);
		type(register, R.id.et_register_pwd, pwd);
		type(register, R.id.et_register_pwd_again, again);
		return tap(register, R.id.btn_register_register);
	}

	private static String findPwd(FindPwdSecondActivity second, String code, String pwd, String again) {
		type(second, R.id.et_find_pwd_code, code);
		type(second, R.id.et_find_pwd_pwd1, pwd);
		type(second, R.id.et_find_pwd_pwd2, again);
		return tap(second, R.id.btn_find_pwd_save);
	}

	private static String changePwd(ChangePwdActivity change, String old, String pwd, String again) {
		type(change, R.id.et_change_pwd_old_pwd, old);
		type(change, R.id.et_change_pwd_new_pwd, pwd);
		type(change, R.id.et_change_pwd_new_pwd_confirm, again);
		return tap(change, R.id.btn_change_pwd);
	}
}
