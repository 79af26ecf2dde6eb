/*
 * Exercises MainActivity's personal-centre tab and the screens it opens under Robolectric. The
 * areas covered are login state and balance, head-picture upload from album or camera, recharge,
 * platform and seller coupons including QR scanning, delivery addresses with location and area
 * picking, and messages. Tests seed server state with post()-based helpers, reach a screen through
 * personal(), loggedIn() or open(), and check both the views and the server's replies. resume()
 * replays pause and resume so a screen reloads after a child screen returns, while row() and
 * count() read the list adapter directly. feed() and picture() build the camera frames and album
 * images.
 */
package com.brabevel;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevel.activity.AddAddressActivity;
import com.brabevel.activity.AddCouponActivity;
import com.brabevel.activity.AddSellerCouponActivity;
import com.brabevel.activity.ChangePwdActivity;
import com.brabevel.activity.DeliverAddressActivity;
import com.brabevel.activity.EditAreaActivity;
import com.brabevel.activity.LoginActivity;
import com.brabevel.activity.LogoutActivity;
import com.brabevel.activity.MainActivity;
import com.brabevel.activity.MessagesActivity;
import com.brabevel.activity.MyCouponActivity;
import com.brabevel.activity.RechargeActivity;
import com.brabevel.activity.SellerCouponActivity;
import com.brabevel.dao.AreaDao;
import com.brabevel.util.SharedPreUtils;
import com.brabevel.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import shopserver.Billing;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PersonalCentreTest extends AppTestBase {

	/**
	 * The address line PlaceGeocoder returns for any location, and the text the location test
	 * expects in the address field.
	 */
	private static final String PLACE = "厦门市思明区软件园二期";
	/**
	 * MyCouponActivity and SellerCouponActivity share the COUPONS list id, so the same helpers
	 * read both screens.
	 */
	private static final int ADDRESSES = R.id.lv_deliver_address_content, COUPONS = R.id.lv_my_coupon_content;

	/** The device's geocoder: Robolectric's ShadowGeocoder keeps lines per instance, the location SDK makes its own. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Any coordinates map to the single PLACE line, so the result does not depend on the
			// exact fix.
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, PLACE);
			return Collections.singletonList(a);
		}
	}

	@Test
	public void personalCentreShowsAccountAndOpensEntries() throws Exception {
		MainActivity main = personal();
		assertEquals("点击登录", text(main, R.id.tv_personal_account));
		int[] ids = {R.id.btn_personal_recharge, R.id.ll_personal_coupon, R.id.ll_personal_coupon_seller,
				R.id.ll_personal_address, R.id.ll_personal_change_pwd, R.id.ll_personal_message};
		Class<?>[] screens = {RechargeActivity.class, MyCouponActivity.class, SellerCouponActivity.class,
				DeliverAddressActivity.class, ChangePwdActivity.class, MessagesActivity.class};
		for (int i = 0; i < ids.length; i++) {
			click(main, ids[i]);
			// While logged out, the first five entries open LoginActivity and only messages opens
			// its own screen.
			assertStarted(i < 5 ? LoginActivity.class : MessagesActivity.class);
		}
		login(main);
		assertEquals("13800138000", text(main, R.id.tv_personal_account));
		assertEquals("50.0元", text(main, R.id.tv_personal_balance));
		// The recharge is posted straight to the server, so only the reload on resume can show 50
		// + 20 = 70.0元.
		Billing.pay = true;
		post("recharge", "money", "20", "pay_type", "6");
		resume(main);
		waitUntil(() -> "70.0元".equals(text(main, R.id.tv_personal_balance)));
		// Once logged in, each entry opens its own screen, in the same order as ids.
		for (int i = 0; i < ids.length; i++) {
			click(main, ids[i]);
			assertStarted(screens[i]);
		}
	}

	// the centre then shows the uploaded head, and the logo once logged out
	@Test
	public void headPictureFromAlbumIsCutScaledAndUploaded() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.iv_personal_head);
		popupClick(R.id.tv_upload_picture_album);
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = File.createTempFile("album", ".png");
		// The 300×200 picture has a green 200×200 centre between a red and a blue band, so
		// assertUploadedHead can tell whether only the centre was kept.
		picture(300, 200, png);
		assertEquals("上传成功", toastAfter(() -> shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)))));
		assertUploadedHead();
		final ImageView head = main.findViewById(R.id.iv_personal_head);
		// Waits until the head view shows the bitmap the image loader cached for the uploaded
		// head's URL.
		waitUntil(() -> MemoryCacheUtils.findCachedBitmapsForImageUri("http://www.store.example/upload/head/1_1.png",
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) head.getDrawable()).getBitmap()));
		click(main, R.id.tv_item_menu_logout);
		click(nextActivity(LogoutActivity.class), R.id.btn_logout_exit);
		resume(main);
		// After logging out and resuming, the head shows logo_white again.
		assertEquals(R.drawable.logo_white, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void headPictureFromCameraOrCancelled() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		((RadioGroup) main.findViewById(R.id.rg_main_button)).getChildAt(2).performClick();
		login(main);
		click(main, R.id.iv_personal_head);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Cancel closes the popup and starts no screen.
		popupClick(R.id.tv_upload_picture_cancel);
		assertFalse(popup.isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		click(main, R.id.iv_personal_head);
		popupClick(R.id.tv_upload_picture_album);
		// Cancelled album and camera results must leave head_img empty.
		shadowOf(main).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		click(main, R.id.iv_personal_head);
		popupClick(R.id.tv_upload_picture_graph);
		Intent shot = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		shadowOf(main).receiveResult(shot, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("", SharedPreUtils.getString("head_img"));
		// Writes the picture to the EXTRA_OUTPUT path the camera intent asked for. The portrait
		// 200×300 shape makes the crop cut the top and bottom bands instead of the sides.
		picture(200, 300, new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// the centre is recreated while the camera is open
		MainActivity again = c.recreate().get();
		assertEquals("上传成功", toastAfter(() -> shadowOf(again).receiveResult(shot, Activity.RESULT_OK, null)));
		assertUploadedHead();
	}

	@Test
	public void rechargeWhenPaidGrowsTheBalance() {
		MainActivity main = loggedIn();
		click(main, R.id.btn_personal_recharge);
		RechargeActivity r = nextActivity(RechargeActivity.class);
		assertEquals("50.0元", text(r, R.id.tv_recharge_balance));
		Billing.pay = true;
		// 200 paid by WeChat takes 50 to 250.0元, and MainActivity shows the new balance after its
		// resume reload.
		click(r, R.id.btn_recharge_200);
		click(r, R.id.ll_recharge_wechat);
		assertEquals("充值成功", tap(r, R.id.btn_recharge_recharge_now));
		assertEquals("250.0元", text(r, R.id.tv_recharge_balance));
		click(r, R.id.iv_recharge_back);
		assertTrue(r.isFinishing());
		resume(main);
		waitUntil(() -> "250.0元".equals(text(main, R.id.tv_personal_balance)));
	}

	@Test
	public void rechargeRefusesMissingOrBadAmountsAndUnpaidBilling() throws Exception {
		RechargeActivity r = open(R.id.btn_personal_recharge, RechargeActivity.class);
		assertEquals("请选择充值金额", tap(r, R.id.btn_recharge_recharge_now));
		click(r, R.id.btn_recharge_other);
		assertEquals(View.VISIBLE, r.findViewById(R.id.ll_recharge_other_balance).getVisibility());
		// Empty, zero, negative and non-numeric amounts are each refused with the same toast.
		for (String bad : new String[] {"", "0", "-5", "abc"}) {
			type(r, R.id.et_recharge_other_balance, bad);
			assertEquals("请输入正确的充值金额", tap(r, R.id.btn_recharge_recharge_now));
		}
		// A preset amount hides the custom field. With Billing.pay false the payment does not
		// complete, and the balance stays 50.0 on screen and on the server.
		click(r, R.id.btn_recharge_100);
		assertEquals(View.GONE, r.findViewById(R.id.ll_recharge_other_balance).getVisibility());
		assertEquals("支付未完成", tap(r, R.id.btn_recharge_recharge_now));
		assertEquals("50.0元", text(r, R.id.tv_recharge_balance));
		assertEquals("50.0", post("account_log").getJSONObject("result").getString("balance"));
		Billing.pay = true;
		click(r, R.id.btn_recharge_other);
		// A decimal amount is accepted: 50 + 12.5 = 62.5.
		type(r, R.id.et_recharge_other_balance, "12.5");
		assertEquals("充值成功", tap(r, R.id.btn_recharge_recharge_now));
		assertEquals("62.5元", text(r, R.id.tv_recharge_balance));
	}

	@Test
	public void couponAddedByNumberIsListedAndPicked() {
		MyCouponActivity list = open(R.id.ll_personal_coupon, MyCouponActivity.class);
		// count() returns -1 until an adapter is set, so a count of 0 means the first load
		// finished with nothing.
		waitUntil(() -> count(list, COUPONS) == 0);
		click(list, R.id.btn_my_coupon_add);
		AddCouponActivity add = nextActivity(AddCouponActivity.class);
		type(add, R.id.et_add_coupon_number, "10001");
		type(add, R.id.et_add_coupon_pwd, "111111");
		assertEquals("添加成功", tap(add, R.id.btn_add_coupon_add));
		assertTrue(add.isFinishing());
		// the second, empty page ends the list
		assertEquals("没有更多优惠券了", toastAfter(() -> resume(list)));
		assertEquals(1, count(list, COUPONS));
		// Both the receive request and the list request must have gone over TLS.
		assertTrue(ShopServer.overTls("receiveticket") && ShopServer.overTls("myticket"));
		View row = row(list, COUPONS, 0);
		assertCoupon(row, "10", "新用户优惠券", "26/01/01 - 36/12/31", "使用");
		row.findViewById(R.id.tv_item_coupon_state).performClick();
		// Using the coupon finishes the list with result code 1, id 1 and value 10.0.
		assertEquals("1/1/10.0", result(list));
		assertTrue(list.isFinishing());
	}

	@Test
	public void couponCardRulesAndListStates() throws Exception {
		MyCouponActivity list = open(R.id.ll_personal_coupon, MyCouponActivity.class);
		waitUntil(() -> count(list, COUPONS) == 0);
		click(list, R.id.btn_my_coupon_add);
		AddCouponActivity add = nextActivity(AddCouponActivity.class);
		// The number and password are checked in that order, a wrong password is refused, and the
		// same card cannot be received twice.
		assertEquals("请填写卡号", tap(add, R.id.btn_add_coupon_add));
		type(add, R.id.et_add_coupon_number, "10003");
		assertEquals("请填写密码", tap(add, R.id.btn_add_coupon_add));
		type(add, R.id.et_add_coupon_pwd, "000000");
		assertEquals("卡号或密码错误", tap(add, R.id.btn_add_coupon_add));
		type(add, R.id.et_add_coupon_pwd, "333333");
		assertEquals("添加成功", tap(add, R.id.btn_add_coupon_add));
		click(list, R.id.btn_my_coupon_add);
		add = nextActivity(AddCouponActivity.class);
		type(add, R.id.et_add_coupon_number, "10003");
		type(add, R.id.et_add_coupon_pwd, "333333");
		assertEquals("该优惠券已被领取", tap(add, R.id.btn_add_coupon_add));
		// Card 10004 is received and then used by an order, so two rows list: 10003 as 已过期 and the
		// used one as 已使用. Neither row is clickable.
		post("receiveticket", "card_name", "10004", "card_pwd", "444444");
		order("ticket_id", "4");
		assertEquals("没有更多优惠券了", toastAfter(() -> resume(list)));
		assertEquals(2, count(list, COUPONS));
		assertCoupon(row(list, COUPONS, 0), "5", "过期优惠券", "20/01/01 - 20/12/31", "已过期");
		assertCoupon(row(list, COUPONS, 1), "5", "洗鞋优惠券", "26/01/01 - 36/12/31", "已使用");
		assertLoadsAgainAfterAFailure(list, COUPONS);
	}

	@Test
	public void sellerCouponScannedAddedAndPicked() throws Exception {
		SellerCouponActivity list = open(R.id.ll_personal_coupon_seller, SellerCouponActivity.class);
		waitUntil(() -> count(list, COUPONS) == 0);
		assertEquals("商家券", text(list, R.id.tv_my_coupon_title));
		click(list, R.id.btn_my_coupon_add);
		AddSellerCouponActivity add = nextActivity(AddSellerCouponActivity.class);
		click(add, R.id.iv_add_coupon_scan);
		CaptureActivity scan = nextActivity(CaptureActivity.class);
		// The scanned key fills the number field through the activity result.
		feed(scan, "{\"key\":\"SELLER10\"}");
		returnResult(add, scan);
		assertEquals("SELLER10", text(add, R.id.et_add_coupon_number));
		assertEquals("添加成功", tap(add, R.id.btn_add_coupon_add));
		assertTrue(add.isFinishing());
		// the second, empty page ends the list
		assertEquals("没有更多优惠券了", toastAfter(() -> resume(list)));
		assertEquals(1, count(list, COUPONS));
		// Both the receive request and the list request must have gone over TLS.
		assertTrue(ShopServer.overTls("receive_seller_ticket") && ShopServer.overTls("mysellerticket"));
		View row = row(list, COUPONS, 0);
		assertCoupon(row, "10", "商家十元券", "26/01/01 - 36/12/31", "使用");
		row.findViewById(R.id.tv_item_coupon_state).performClick();
		assertEquals("1/1/10.0", result(list));
	}

	@Test
	public void sellerCouponKeyRulesAndUsedState() throws Exception {
		SellerCouponActivity list = open(R.id.ll_personal_coupon_seller, SellerCouponActivity.class);
		waitUntil(() -> count(list, COUPONS) == 0);
		click(list, R.id.btn_my_coupon_add);
		AddSellerCouponActivity add = nextActivity(AddSellerCouponActivity.class);
		// The seller form has no password field, so only the key is checked.
		assertEquals(View.GONE, add.findViewById(R.id.et_add_coupon_pwd).getVisibility());
		assertEquals("请填写卡号", tap(add, R.id.btn_add_coupon_add));
		type(add, R.id.et_add_coupon_number, "NOSUCH");
		assertEquals("优惠券不存在", tap(add, R.id.btn_add_coupon_add));
		post("receive_seller_ticket", "key", "SELLER200");
		type(add, R.id.et_add_coupon_number, "SELLER200");
		assertEquals("您已领取过该优惠券", tap(add, R.id.btn_add_coupon_add));
		// An order that uses seller ticket 1 makes the SELLER200 row read 已使用.
		order("seller_ticket_id", "1");
		// the second, empty page ends the list
		assertEquals("没有更多优惠券了", toastAfter(() -> resume(list)));
		assertEquals(1, count(list, COUPONS));
		assertCoupon(row(list, COUPONS, 0), "200", "商家免单券", "26/01/01 - 36/12/31", "已使用");
		assertLoadsAgainAfterAFailure(list, COUPONS);
	}

	@Test
	public void scannerReadsCouponCardFromCameraFrame() throws Exception {
		MyCouponActivity list = open(R.id.ll_personal_coupon, MyCouponActivity.class);
		click(list, R.id.btn_my_coupon_add);
		AddCouponActivity add = nextActivity(AddCouponActivity.class);
		click(add, R.id.iv_add_coupon_scan);
		CaptureActivity scan = nextActivity(CaptureActivity.class);
		// A QR holding card_name and card_pwd fills both fields and finishes the scanner with
		// RESULT_OK.
		feed(scan, "{\"card_name\":\"10002\",\"card_pwd\":\"222222\"}");
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		returnResult(add, scan);
		assertEquals("10002", text(add, R.id.et_add_coupon_number));
		assertEquals("222222", text(add, R.id.et_add_coupon_pwd));
	}

	@Test
	public void scannerPreviewsSkipsBlankFramesReleasesAndCancels() throws Exception {
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity scan = c.get();
		// Reads the activity's private camera field so the shadow camera can be checked and fed
		// frames.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		// Preview starts only once the surface exists, so surfaceCreated is called by hand.
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.mo_scanner_preview_view)).getHolder());
		assertTrue(shadowOf(camera).isPreviewing());
		// A blank frame holds no code, so the scanner keeps running.
		feed(scan, null);
		assertFalse(scan.isFinishing());
		// Pausing releases the camera, and resuming opens a new one that is not released.
		c.pause();
		assertTrue(shadowOf(camera).isReleased());
		c.resume();
		Camera again = ReflectionHelpers.getField(scan, "camera");
		assertFalse(shadowOf(again).isReleased());
		click(scan, R.id.mo_scanner_back);
		assertTrue(scan.isFinishing());
		// Back finishes the scanner with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
	}

	@Test
	public void addressesListTickAndReturnChoice() throws Exception {
		twoAddresses();
		DeliverAddressActivity list = open(R.id.ll_personal_address, DeliverAddressActivity.class);
		waitUntil(() -> count(list, ADDRESSES) == 2);
		assertTrue(ShopServer.overTls("address"));
		View a = row(list, ADDRESSES, 0);
		View b = row(list, ADDRESSES, 1);
		assertEquals("张三", text(a, R.id.tv_item_address_name));
		assertEquals("13900000001", text(a, R.id.tv_item_address_phone));
		assertEquals("福建省-厦门市-思明区-软件园", text(a, R.id.tv_item_address_address));
		// Only the default row (张三) shows its tag, and it starts ticked.
		assertEquals(View.VISIBLE, tag(a));
		assertEquals(View.GONE, tag(b));
		assertEquals("[true, false]", ticks(list));
		// Ticking row b moves the tick, so only one row is ticked at a time.
		b.findViewById(R.id.cb_item_address).performClick();
		assertEquals("[false, true]", ticks(list));
		a.findViewById(R.id.iv_item_address_edit).performClick();
		AddAddressActivity edit = nextActivity(AddAddressActivity.class);
		assertEquals("张三", text(edit, R.id.et_add_address_name));
		assertEquals("福建省-厦门市-思明区", text(edit, R.id.tv_add_address_area));
		// Editing an existing address shows the delete button.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_add_address_delete).getVisibility());
		b.findViewById(R.id.ll_item_address_content).performClick();
		// Tapping b's content finishes the list with code 1, id 2 and no value.
		assertEquals("1/2/null", result(list));
		assertTrue(list.isFinishing());
	}

	@Test
	public void addressesFromAnOrderTickThePassedIdAndReturnWhatIsAdded() throws Exception {
		twoAddresses();
		loggedIn();
		// Opened with from set to "order" and id "2", the list ticks address 2 instead of the
		// default one.
		DeliverAddressActivity list = Robolectric.buildActivity(DeliverAddressActivity.class,
				new Intent(app(), DeliverAddressActivity.class).putExtra("from", "order").putExtra("id", "2")).setup().get();
		waitUntil(() -> count(list, ADDRESSES) == 2);
		assertEquals("[false, true]", ticks(list));
		click(list, R.id.btn_deliver_address_add);
		AddAddressActivity add = nextActivity(AddAddressActivity.class);
		type(add, R.id.et_add_address_name, "王五");
		type(add, R.id.et_add_address_phone, "13900000003");
		type(add, R.id.et_add_address_address, "机场");
		assertEquals("保存成功", tap(add, R.id.btn_add_address_save));
		// A newly saved address is handed straight back: the list finishes with its id, 3.
		returnResult(list, add);
		assertTrue(list.isFinishing());
		assertEquals("1/3/null", result(list));
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void addressAddedFromLocationEditedAndDeleted() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(24.49);
		fix.setLongitude(118.18);
		fix.setTime(System.currentTimeMillis());
		// The fix becomes the GPS provider's last known location, and PlaceGeocoder turns it into
		// PLACE.
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// An AddAddressActivity destroyed right after creation must not have its address field
		// filled by the lookup once the looper runs.
		AddAddressActivity left = Robolectric.buildActivity(AddAddressActivity.class).create().destroy().get();
		idle();
		assertEquals("", text(left, R.id.et_add_address_address));
		DeliverAddressActivity list = open(R.id.ll_personal_address, DeliverAddressActivity.class);
		click(list, R.id.btn_deliver_address_add);
		AddAddressActivity add = nextActivity(AddAddressActivity.class);
		// A new address starts with the 福建省-厦门市-思明区 area and no delete button. The address field
		// then fills from the location.
		assertEquals("福建省-厦门市-思明区", text(add, R.id.tv_add_address_area));
		assertEquals(View.GONE, add.findViewById(R.id.btn_add_address_delete).getVisibility());
		waitUntil(() -> PLACE.equals(text(add, R.id.et_add_address_address)));
		type(add, R.id.et_add_address_name, "张三");
		type(add, R.id.et_add_address_phone, "13900000001");
		// The first tap on the default row marks the new address as default, so its tag shows. The
		// same tap on the edit screen later clears it, so the tag is hidden.
		click(add, R.id.ll_add_address_default);
		assertEquals("保存成功", tap(add, R.id.btn_add_address_save));
		assertTrue(ShopServer.overTls("address_edit") && ShopServer.overTls("address"));
		returnResult(list, add);
		resume(list);
		waitUntil(() -> count(list, ADDRESSES) == 1);
		View row = row(list, ADDRESSES, 0);
		assertEquals(View.VISIBLE, tag(row));
		row.findViewById(R.id.iv_item_address_edit).performClick();
		AddAddressActivity edit = nextActivity(AddAddressActivity.class);
		type(edit, R.id.et_add_address_name, "王五");
		click(edit, R.id.ll_add_address_default);
		assertEquals("保存成功", tap(edit, R.id.btn_add_address_save));
		returnResult(list, edit);
		resume(list);
		waitUntil(() -> "王五".equals(text(row(list, ADDRESSES, 0), R.id.tv_item_address_name)));
		row = row(list, ADDRESSES, 0);
		assertEquals("福建省-厦门市-思明区-" + PLACE, text(row, R.id.tv_item_address_address));
		assertEquals(View.GONE, tag(row));
		row.findViewById(R.id.iv_item_address_edit).performClick();
		AddAddressActivity del = nextActivity(AddAddressActivity.class);
		click(del, R.id.btn_add_address_delete);
		// Delete asks for confirmation in a dialog. Confirming shows 删除成功, closes the edit screen,
		// and leaves the list empty after resume.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("是否删除地址", ((TextView) dialog.findViewById(R.id.tv_voice_order_title)).getText().toString());
		assertEquals("删除成功", toastAfter(() -> dialog.findViewById(R.id.tv_voice_order_call).performClick()));
		assertTrue(del.isFinishing());
		resume(list);
		waitUntil(() -> count(list, ADDRESSES) == 0);
	}

	@Test
	public void addressNeedsEveryFieldAndKeepsOneDefault() throws Exception {
		address("张三", "350203", "软件园", "1");
		DeliverAddressActivity list = open(R.id.ll_personal_address, DeliverAddressActivity.class);
		click(list, R.id.btn_deliver_address_add);
		AddAddressActivity add = nextActivity(AddAddressActivity.class);
		assertEquals("", text(add, R.id.et_add_address_address));
		// Name, phone and address are required and are checked in that order.
		assertEquals("请填写收件人姓名", tap(add, R.id.btn_add_address_save));
		type(add, R.id.et_add_address_name, "李四");
		assertEquals("请填写收件人电话", tap(add, R.id.btn_add_address_save));
		type(add, R.id.et_add_address_phone, "13900000002");
		assertEquals("请填写收件人地址", tap(add, R.id.btn_add_address_save));
		type(add, R.id.et_add_address_address, "火车站");
		// The new address is saved as default. After reload 张三 (row 0) loses its tag and 李四 (row
		// 1) shows it, so only one default remains.
		click(add, R.id.ll_add_address_default);
		assertEquals("保存成功", tap(add, R.id.btn_add_address_save));
		returnResult(list, add);
		resume(list);
		waitUntil(() -> count(list, ADDRESSES) == 2);
		assertEquals(View.GONE, tag(row(list, ADDRESSES, 0)));
		assertEquals(View.VISIBLE, tag(row(list, ADDRESSES, 1)));
		row(list, ADDRESSES, 0).findViewById(R.id.iv_item_address_edit).performClick();
		AddAddressActivity del = nextActivity(AddAddressActivity.class);
		click(del, R.id.btn_add_address_delete);
		// Cancelling the delete dialog closes it, keeps the edit screen open, and leaves both
		// addresses on the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_voice_order_cancle).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(del.isFinishing());
		assertEquals(2, post("address").getJSONArray("result").length());
	}

	@Test
	public void editAreaPicksDistrictForTheAddress() {
		DeliverAddressActivity list = open(R.id.ll_personal_address, DeliverAddressActivity.class);
		click(list, R.id.btn_deliver_address_add);
		AddAddressActivity add = nextActivity(AddAddressActivity.class);
		type(add, R.id.et_add_address_address, "软件园");
		click(add, R.id.ll_add_address_area);
		EditAreaActivity area = nextActivity(EditAreaActivity.class);
		// The area screen opens with the current area and the address typed so far.
		assertEquals("福建省/厦门市/思明区/软件园", areaText(area));
		// Changing the city resets the district to its placeholder, and saving is refused until a
		// district is chosen.
		pick(area, R.id.tv_edit_area_city, "福州市");
		assertEquals("福建省/福州市/选择区县/软件园", areaText(area));
		assertEquals("请先选择地区", tap(area, R.id.btn_edit_area_save));
		pick(area, R.id.tv_edit_area_city, "厦门市");
		pick(area, R.id.tv_edit_area_area, "湖里区");
		type(area, R.id.et_edit_area_address, "火车站");
		click(area, R.id.btn_edit_area_save);
		// The result fills both the area and the address field, and reopening the area screen
		// shows the chosen district.
		returnResult(add, area);
		assertEquals("福建省-厦门市-湖里区", text(add, R.id.tv_add_address_area));
		assertEquals("火车站", text(add, R.id.et_add_address_address));
		click(add, R.id.rl_add_address_address);
		assertEquals("湖里区", text(nextActivity(EditAreaActivity.class), R.id.tv_edit_area_area));
	}

	@Test
	public void editAreaAsksParentsFirstAndClearsLowerLevels() {
		ActivityController<EditAreaActivity> c = Robolectric.buildActivity(EditAreaActivity.class).setup();
		EditAreaActivity area = c.get();
		// Each level needs its parent first, and save names the first missing level, up to the
		// detailed address.
		assertEquals("请先选择省份", tap(area, R.id.tv_edit_area_city));
		assertEquals("请先选择城市", tap(area, R.id.tv_edit_area_area));
		assertEquals("请先选择省份", tap(area, R.id.btn_edit_area_save));
		pick(area, R.id.tv_edit_area_province, "福建省");
		assertEquals("请先选择城市", tap(area, R.id.btn_edit_area_save));
		pick(area, R.id.tv_edit_area_city, "厦门市");
		pick(area, R.id.tv_edit_area_area, "思明区");
		assertEquals("请填写详细地址", tap(area, R.id.btn_edit_area_save));
		// Picking the same province again keeps the lower levels, while a different province
		// resets them to their placeholders.
		pick(area, R.id.tv_edit_area_province, "福建省");
		assertEquals("福建省/厦门市/思明区/", areaText(area));
		pick(area, R.id.tv_edit_area_province, "北京市");
		assertEquals("北京市/选择城市/选择区县/", areaText(area));
		assertEquals("请先选择城市", tap(area, R.id.tv_edit_area_area));
		click(area, R.id.iv_edit_area_back);
		assertTrue(area.isFinishing());
		// Back finishes with result code 0, which is RESULT_CANCELED.
		assertEquals(0, shadowOf(area).getResultCode());
	}

	@Test
	public void messagesListTheServersMessages() {
		MainActivity main = personal();
		click(main, R.id.ll_personal_message);
		MessagesActivity m = nextActivity(MessagesActivity.class);
		// Two messages are listed; the first row shows its content and time.
		waitUntil(() -> count(m, R.id.lv_messages_content) == 2);
		View row = row(m, R.id.lv_messages_content, 0);
		assertEquals("春节期间正常营业，取送时间顺延一天。", text(row, R.id.tv_item_message_content));
		assertEquals("2026-01-20 09:00:00", text(row, R.id.tv_item_message_time));
		click(m, R.id.iv_messages_back);
		assertTrue(m.isFinishing());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the app and switches to tab 2, the personal centre.
	 */
	private MainActivity personal() {
		MainActivity main = startApp();
		((RadioGroup) main.findViewById(R.id.rg_main_button)).getChildAt(2).performClick();
		idle();
		return main;
	}

	/**
	 * Logs in first, then opens the screen behind entry.
	 */
	private <T extends Activity> T open(int entry, Class<T> screen) {
		click(loggedIn(), entry);
		return nextActivity(screen);
	}

	private MainActivity loggedIn() {
		MainActivity main = personal();
		login(main);
		return main;
	}

	/**
	 * While logged out, tapping the head opens LoginActivity. The resume afterwards makes the
	 * centre reload the account and balance.
	 */
	private void login(MainActivity main) {
		click(main, R.id.iv_personal_head);
		LoginActivity login = nextActivity(LoginActivity.class);
		type(login, R.id.et_login_phone, "13800138000");
		type(login, R.id.et_login_pwd, "1234567");
		click(login, R.id.btn_login_login);
		waitUntil(login::isFinishing);
		resume(main);
	}

	/**
	 * Calls pause and then resume on the activity directly, so screens that reload in onResume
	 * fetch again without going through a controller.
	 */
	private static void resume(Activity a) {
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
		idle();
	}

	/**
	 * Formats the result as code/id/value; a missing extra prints as null.
	 */
	private static String result(Activity a) {
		Intent data = shadowOf(a).getResultIntent();
		return shadowOf(a).getResultCode() + "/" + data.getStringExtra("id") + "/" + data.getStringExtra("value");
	}

	private static void assertStarted(Class<?> screen) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Compares class names, so no started screen is reported as an expected class against
		// null.
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
	}

	/**
	 * Clicks a view inside the latest popup, then idles so its action runs.
	 */
	private static void popupClick(int id) {
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}

	/**
	 * Opens the bar's popup list and clicks the first AreaDao whose name matches. The test fails
	 * if no row has that name.
	 */
	private static void pick(Activity a, int bar, String name) {
		click(a, bar);
		ListView lv = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_pop_edit_address);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(((AreaDao) lv.getAdapter().getItem(i)).getArea_name())) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no " + name);
	}

	private static String areaText(Activity a) {
		return text(a, R.id.tv_edit_area_province) + "/" + text(a, R.id.tv_edit_area_city) + "/"
				+ text(a, R.id.tv_edit_area_area) + "/" + text(a, R.id.et_edit_area_address);
	}

	/**
	 * Returns -1 while no adapter is set, so "loaded and empty" (0) differs from "not loaded yet".
	 */
	private static int count(Activity a, int listId) {
		ListView lv = a.findViewById(listId);
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	/**
	 * Builds a row from the adapter with no recycled view, so it does not depend on which rows are
	 * laid out.
	 */
	private static View row(Activity a, int listId, int i) {
		ListView lv = a.findViewById(listId);
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * The visibility of the row's default tag.
	 */
	private static int tag(View row) {
		return row.findViewById(R.id.tv_item_address_default).getVisibility();
	}

	private static String ticks(Activity list) {
		Boolean[] ticks = new Boolean[count(list, ADDRESSES)];
		for (int i = 0; i < ticks.length; i++) {
			ticks[i] = ((CheckBox) row(list, ADDRESSES, i).findViewById(R.id.cb_item_address)).isChecked();
		}
		return Arrays.toString(ticks);
	}

	/** A coupon list whose reload fails says so, and the next scroll asks again. */
	private static void assertLoadsAgainAfterAFailure(Activity list, int listId) {
		// With ShopServer.down set, the resume reload fails with 获取优惠券失败. Calling onScroll with
		// first 0, visible rows and total rows then reports reaching the end, which must request
		// again. That request gets the empty page and leaves the count unchanged.
		int rows = count(list, listId);
		ShopServer.down = true;
		assertEquals("获取优惠券失败", toastAfter(() -> resume(list)));
		ShopServer.down = false;
		ListView lv = list.findViewById(listId);
		assertEquals("没有更多优惠券了", toastAfter(() -> ((AbsListView.OnScrollListener) list).onScroll(lv, 0, rows, rows)));
		assertEquals(rows, count(list, listId));
	}

	private static void assertCoupon(View row, String value, String name, String time, String state) {
		assertEquals(value, text(row, R.id.tv_item_coupon_money));
		assertEquals(name, text(row, R.id.tv_item_coupon_name));
		assertEquals(time, text(row, R.id.tv_item_coupon_time));
		assertEquals(state, text(row, R.id.tv_item_coupon_state));
		// Only a 使用 row has a click listener, so used and expired coupons cannot be picked.
		assertEquals("使用".equals(state), row.findViewById(R.id.tv_item_coupon_state).hasOnClickListeners());
	}

	/** Shows the camera a preview frame (NV21 of its preview size) holding text as a QR code, or a blank one. */
	private static void feed(Activity scan, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		// The frame uses the camera's current preview size, so its layout matches what the preview
		// callback expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width;
		int h = size.height;
		// An NV21 frame holds w×h luma bytes followed by w×h/2 interleaved chroma bytes. Luma 255
		// makes it white, and chroma 128 adds no colour.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, 0, w * h, (byte) 255);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		if (text != null) {
			// The QR is encoded at min(w, h) square and drawn at the top-left, with each dark
			// module written as luma 0. A null text leaves the frame blank.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[y * w + x] = 0;
					}
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
	}

	/**
	 * Draws a centre square of side min(w, h) in green, with red bands before it and blue after it
	 * along the long side. For 300×200: side 200, start (300 − 200) / 2 = 50, so x < 50 is red, x
	 * ≥ 250 is blue, and the rest is green.
	 */
	private static void picture(int w, int h, File file) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int side = Math.min(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int along = w > h ? x : y;
				int start = (Math.max(w, h) - side) / 2;
				img.setRGB(x, y, along < start ? 0xff0000 : along >= start + side ? 0x0000ff : 0x00ff00);
			}
		}
		ImageIO.write(img, "png", file);
	}

	private static void assertUploadedHead() throws Exception {
		// Both the stored path and the served image are checked.
		assertEquals("upload/head/1_1.png", SharedPreUtils.getString("head_img"));
		BufferedImage up = ImageIO.read(new URL("http://www.app-server.example/upload/head/1_1.png"));
		assertEquals(160, up.getWidth());
		assertEquals(160, up.getHeight());
		// The corners and edge midpoints of the 160×160 upload are all green, so the centre square
		// was cropped before scaling and no red or blue band remains.
		for (int[] p : new int[][] {{0, 0}, {159, 159}, {0, 80}, {80, 0}}) {
			assertEquals(0x00ff00, up.getRGB(p[0], p[1]) & 0xffffff);
		}
	}

	/**
	 * Creates address 1 first, then an order that uses the given coupon, so that coupon lists as
	 * used.
	 */
	private static void order(String ticket, String id) throws Exception {
		address("张三", "350203", "软件园", "1");
		post("addorderapp", "gids", "[{\"goods_id\":\"1\",\"num\":1}]", "addressid", "1", ticket, id);
	}

	/**
	 * Gives 张三 in district 350203 as default and 李四 in 350206 as not default.
	 */
	private static void twoAddresses() throws Exception {
		address("张三", "350203", "软件园", "1");
		address("李四", "350206", "火车站", "0");
	}

	private static void address(String name, String area, String address, String isDefault) throws Exception {
		// The phone number depends on the name: 张三 gets 13900000001 and any other name gets
		// 13900000002.
		post("address_edit", "accept_name", name, "mobile", name.equals("张三") ? "13900000001" : "13900000002",
				"province", "350000", "city", "350200", "area", area, "address", address, "default", isDefault);
	}
}
