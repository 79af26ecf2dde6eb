/*
 * Drives the laundry ordering flow under Robolectric. MainActivity's home grid opens
 * PlaceOrderActivity, and tapped goods fill a cart held both in StaticValues.myGoodsList and in
 * the CartGoodsController database. MyBasketActivity edits that cart, ConfirmOrderActivity adds an
 * address and coupons, and SettleAccountActivity, the orders tab and OrderDetailActivity pay for,
 * list and cancel orders. Each test first seeds server state through post()-based helpers such as
 * address() and order(). It then starts the UI with start() or login(), which set the shared app
 * and main fields that later steps need. Results are checked on screen and by reading the server
 * back with orders() and balance().
 */
package com.brabevel;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevel.activity.ConfirmOrderActivity;
import com.brabevel.activity.DeliverAddressActivity;
import com.brabevel.activity.LoginActivity;
import com.brabevel.activity.MainActivity;
import com.brabevel.activity.MyBasketActivity;
import com.brabevel.activity.MyCouponActivity;
import com.brabevel.activity.OrderDetailActivity;
import com.brabevel.activity.PlaceOrderActivity;
import com.brabevel.activity.SellerCouponActivity;
import com.brabevel.activity.SettleAccountActivity;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.db.CartGoodsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import shopserver.Billing;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderingTest extends AppTestBase {

	/**
	 * The seven label slots of PlaceOrderActivity in display order. A slot's index is the pager
	 * page it selects: clicking LABELS[2] moves the pager to item 2.
	 */
	private static final int[] LABELS = {R.id.ll_place_order_project1, R.id.ll_place_order_project2,
			R.id.ll_place_order_project3, R.id.ll_place_order_project4, R.id.ll_place_order_project5,
			R.id.ll_place_order_project6, R.id.ll_place_order_project7};

	/**
	 * Set by start() and kept so tests can still pause, stop or restart MainActivity while other
	 * screens are open on top of it.
	 */
	private ActivityController<MainActivity> app;
	private MainActivity main;

	// a home project opens PlaceOrderActivity with its sub-categories as labels over pages of goods
	@Test
	public void placeOrderShowsCategoriesAndGoods() throws Exception {
		start();
		PlaceOrderActivity place = placeOrder();
		assertEquals("洗衣", text(place, R.id.tv_place_order_title));
		assertEquals("[上衣, 裤装, 外套]", labels(place));
		assertEquals(3, goods(place, 0).getAdapter().getCount());
		View row = goods(place, 0).getChildAt(0);
		// Row 0 of page 0 is 衬衫 at ￥15.0, and the cart and order totals in later tests are built
		// from that price.
		assertEquals("衬衫 水洗熨烫 48小时 ￥15.0", texts(row, R.id.tv_item_place_order_name,
				R.id.tv_item_place_order_instruct, R.id.tv_item_place_order_time, R.id.tv_item_place_order_cost));
		assertEquals("西装", text(goods(place, 2).getChildAt(0), R.id.tv_item_place_order_name));
		// Label 0 is red when the screen opens. Clicking a label and swiping the pager both move
		// the red mark, so it follows the current page whichever way the page changes.
		assertEquals(0, redLabel(place));
		click(place, LABELS[2]);
		ViewPager pager = (ViewPager) place.findViewById(R.id.vp_place_order_content);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, redLabel(place));
		pager.setCurrentItem(1);
		idle();
		assertEquals(1, redLabel(place));
		// Overrides the category reply with code 1 and an empty result, so the next opening gets
		// no sub-categories. With no goods to wait for, the test waits for the pager adapter
		// instead, and labels() then finds every slot hidden.
		ShopServer.answer("getCategoryByParentid", "{\"code\":\"1\",\"message\":\"没有分类\",\"result\":\"\"}");
		((GridView) main.findViewById(R.id.gv_home_project)).getChildAt(0).performClick();
		PlaceOrderActivity none = nextActivity(PlaceOrderActivity.class);
		waitUntil(() -> ((ViewPager) none.findViewById(R.id.vp_place_order_content)).getAdapter() != null);
		assertEquals("[]", labels(none));
	}

	// logged out, goods are not taken, basket and 确认 ask for login, the orders tab is empty
	@Test
	public void loggedOutUserIsSentToLogin() throws Exception {
		start();
		PlaceOrderActivity place = placeOrder();
		// While logged out, a tap on goods only shows a toast and adds nothing to the cart.
		goods(place, 0).getChildAt(0).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(StaticValues.myGoodsList.isEmpty());
		click(place, R.id.iv_place_order_basket);
		nextActivity(LoginActivity.class);
		click(place, R.id.btn_place_order_ok);
		nextActivity(LoginActivity.class);
		// While logged out, the orders tab shows the empty image instead of the list.
		ordersTab();
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_my_order_empty).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lv_my_order_content).getVisibility());
	}

	// tapping goods adds one each time, in memory and database, and the bottom shows count and total
	@Test
	public void tappingGoodsFillsTheCart() throws Exception {
		login();
		PlaceOrderActivity place = placeOrder();
		// Rows 0, 0 and 1 on page 0 add 衬衫 twice and T恤 once, all ticked. That gives a count of 3,
		// and a total of ￥40.0 (2 × 15 + 10) puts T恤 at ￥10.0.
		tapGoods(place, 0, 0, 0, 1);
		assertEquals("[衬衫2√, T恤1√]", cart(StaticValues.myGoodsList));
		// The database copy must match the in-memory list, including its order.
		assertEquals("[衬衫2√, T恤1√]", cart(CartGoodsController.queryByMyGoods()));
		assertEquals("3", text(place, R.id.tv_place_order_number));
		assertEquals("￥40.0", text(place, R.id.tv_place_order_cost));
		click(place, R.id.iv_place_order_back);
		assertTrue(place.isFinishing());
		// A new PlaceOrderActivity shows the same cart, so the cart outlives the screen that
		// filled it.
		place = placeOrder();
		assertEquals("[衬衫2√, T恤1√]", cart(StaticValues.myGoodsList));
		assertEquals("3", text(place, R.id.tv_place_order_number));
	}

	// the basket shows the cart; ticking and + keep totals and database in step; 结算 confirms
	@Test
	public void basketEditsTheCartAndSettles() throws Exception {
		// basket() leaves 衬衫 1 and T恤 1 both ticked, so the total is 15 + 10 = ￥25.0.
		MyBasketActivity basket = basket();
		ListView list = (ListView) basket.findViewById(R.id.lv_my_basket_content);
		assertEquals("衬衫", text(list.getChildAt(0), R.id.tv_item_basket_name));
		assertEquals("￥25.0", text(basket, R.id.tv_my_basket_cost));
		// Unticking row 1 (T恤) drops it from the total, leaving ￥15.0. Then + on row 0 makes 衬衫 2,
		// so the row total and the bottom total are both ￥30.0. T恤 stays in the cart, unticked.
		list.getChildAt(1).findViewById(R.id.iv_item_basket_choose).performClick();
		assertEquals("￥15.0", text(basket, R.id.tv_my_basket_cost));
		list.getChildAt(0).findViewById(R.id.iv_item_basket_add).performClick();
		assertEquals("2", text(list.getChildAt(0), R.id.et_item_basket_number));
		assertEquals("总计：￥30.0", text(list.getChildAt(0), R.id.tv_item_basket_total_price));
		assertEquals("￥30.0", text(basket, R.id.tv_my_basket_cost));
		assertEquals("[衬衫2√, T恤1]", cart(StaticValues.myGoodsList));
		assertEquals("[衬衫2√, T恤1]", cart(CartGoodsController.queryByMyGoods()));
		// 结算 closes the basket and passes only the ticked total to ConfirmOrderActivity.
		click(basket, R.id.btn_my_basket_ok);
		assertTrue(basket.isFinishing());
		ConfirmOrderActivity confirm = nextActivity(ConfirmOrderActivity.class);
		assertEquals("￥30.0", text(confirm, R.id.tv_confirm_order_amount));
	}

	// − stops at 1, select all twice selects none, 结算 with none toasts, 编辑 → 删除 removes the ticked
	@Test
	public void basketRules() throws Exception {
		MyBasketActivity basket = basket();
		ListView list = (ListView) basket.findViewById(R.id.lv_my_basket_content);
		// − at 1 changes nothing, and +, −, − comes back to 1, so the floor of 1 also holds after
		// the count has changed.
		list.getChildAt(0).findViewById(R.id.iv_item_basket_subtract).performClick();
		list.getChildAt(0).findViewById(R.id.iv_item_basket_add).performClick();
		list.getChildAt(0).findViewById(R.id.iv_item_basket_subtract).performClick();
		list.getChildAt(0).findViewById(R.id.iv_item_basket_subtract).performClick();
		assertEquals("1", text(list.getChildAt(0), R.id.et_item_basket_number));
		assertEquals("[衬衫1√, T恤1√]", cart(CartGoodsController.queryByMyGoods()));
		// Both rows start ticked. The first select-all keeps ￥25.0 and the second gives ￥0.0 with
		// both rows unticked in the database.
		click(basket, R.id.iv_my_basket_select_all);
		assertEquals("￥25.0", text(basket, R.id.tv_my_basket_cost));
		click(basket, R.id.iv_my_basket_select_all);
		assertEquals("￥0.0", text(basket, R.id.tv_my_basket_cost));
		assertEquals("[衬衫1, T恤1]", cart(CartGoodsController.queryByMyGoods()));
		// With nothing ticked, 结算 only shows a toast and starts no screen.
		click(basket, R.id.btn_my_basket_ok);
		assertEquals("您还没有下单哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// 衬衫 is ticked again so that 删除 (the 结算 button after 编辑) removes only that row.
		list.getChildAt(0).findViewById(R.id.iv_item_basket_choose).performClick();
		click(basket, R.id.btn_my_basket_edit);
		assertEquals("删除", text(basket, R.id.btn_my_basket_ok));
		click(basket, R.id.btn_my_basket_ok);
		assertEquals("[T恤1]", cart(StaticValues.myGoodsList));
		assertEquals("[T恤1]", cart(CartGoodsController.queryByMyGoods()));
		// The idle lets the ListView lay out again before its children are counted.
		idle();
		assertEquals(1, list.getChildCount());
	}

	// default address, a coupon covering the whole order: paid at once, cart emptied, orders tab shown
	@Test
	public void confirmOrderCoveredByCoupon() throws Exception {
		// Address 张三 is created as default ("1"), so ConfirmOrderActivity loads it without a
		// choice. Coupon card 10002 gives 200.0, which covers the ￥15.0 order and leaves ￥0.0 to
		// pay.
		address("张三", "1");
		post("receiveticket", "card_name", "10002", "card_pwd", "222222");
		login();
		PlaceOrderActivity place = placeOrder();
		tapGoods(place, 0, 0);
		// MainActivity is paused and stopped before 确认, so that restart().resume() later replays
		// its return to the foreground. After a fully covered order, the orders tab (child 1) must
		// then be checked.
		app.pause().stop();
		click(place, R.id.btn_place_order_ok);
		final ConfirmOrderActivity confirm = nextActivity(ConfirmOrderActivity.class);
		// The address arrives asynchronously, so the test waits for it before reading the amount.
		waitUntil(() -> text(confirm, R.id.tv_confirm_order_address).equals("张三的家"));
		assertEquals("￥15.0", text(confirm, R.id.tv_confirm_order_amount));
		click(confirm, R.id.ll_confirm_order_coupon);
		pickCoupon(confirm, MyCouponActivity.class);
		assertEquals("200.0", text(confirm, R.id.tv_confirm_order_coupon));
		assertEquals("￥0.0", text(confirm, R.id.tv_confirm_order_amount));
		type(confirm, R.id.et_confirm_order_note, "下午取");
		click(confirm, R.id.btn_confirm_order_confirm);
		// With ￥0.0 due, submitting pays the order at once. The test expects the 提交成功 toast, an
		// empty cart in memory and in the database, and PlaceOrderActivity finished as well.
		waitUntil(confirm::isFinishing);
		assertTrue(ShadowToast.showedToast("提交成功"));
		assertTrue(StaticValues.myGoodsList.isEmpty());
		assertTrue(CartGoodsController.queryByMyGoods().isEmpty());
		assertTrue(place.isFinishing());
		app.restart().resume();
		idle();
		assertTrue(((RadioButton) tabs().getChildAt(1)).isChecked());
		ListView orders = (ListView) main.findViewById(R.id.lv_my_order_content);
		waitUntil(() -> orders.getChildCount() > 1);
		assertEquals("已付款", text(orders.getChildAt(0), R.id.tv_item_my_order_state));
		JSONObject order = orders().getJSONObject(0);
		// The server keeps status 2 (shown as 已付款), amount 0.0 and the address text.
		assertEquals("2 0.0 张三的家", order.optString("status") + " " + order.optString("order_amount") + " "
				+ order.optString("address"));
	}

	// no address only prompts; the chosen address and the last chosen coupon (one at a time) are sent
	@Test
	public void confirmOrderRules() throws Exception {
		// Card 10001 gives a ￥10 platform coupon and key SELLERONE a ￥5 seller coupon, as the
		// amounts below show.
		post("receiveticket", "card_name", "10001", "card_pwd", "111111");
		post("receive_seller_ticket", "key", "SELLERONE");
		login();
		PlaceOrderActivity place = placeOrder();
		// Rows 0, 0 and 2 give 衬衫 2 (￥30.0) plus row 2. The amounts ￥25.0 after the ￥10 coupon and
		// ￥30.0 after the ￥5 one both put the subtotal at ￥35.0, so row 2 costs ￥5.0.
		tapGoods(place, 0, 0, 2);
		click(place, R.id.btn_place_order_ok);
		final ConfirmOrderActivity confirm = nextActivity(ConfirmOrderActivity.class);
		// There is no address yet, so the placeholder shows, and 确认 only shows a toast and keeps
		// the screen open.
		waitUntil(() -> text(confirm, R.id.tv_confirm_order_address).equals("请选择收货地址"));
		click(confirm, R.id.btn_confirm_order_confirm);
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
		// The addresses are added while the screen is open. Picking row 1 (李四, not default) in
		// DeliverAddressActivity and handing back its result replaces the placeholder.
		address("张三", "1");
		address("李四", "0");
		click(confirm, R.id.ll_confirm_order_address);
		final DeliverAddressActivity deliver = nextActivity(DeliverAddressActivity.class);
		final ListView rows = (ListView) deliver.findViewById(R.id.lv_deliver_address_content);
		waitUntil(() -> rows.getChildCount() == 2);
		rows.getChildAt(1).findViewById(R.id.ll_item_address_content).performClick();
		returnResult(confirm, deliver);
		assertEquals("李四的家", text(confirm, R.id.tv_confirm_order_address));
		click(confirm, R.id.ll_confirm_order_coupon);
		pickCoupon(confirm, MyCouponActivity.class);
		assertEquals("￥25.0", text(confirm, R.id.tv_confirm_order_amount));
		// Choosing the seller coupon resets the platform coupon to 选择优惠券, so only one discount
		// applies: 35 − 5 = 30.
		click(confirm, R.id.ll_confirm_order_coupon_seller);
		pickCoupon(confirm, SellerCouponActivity.class);
		assertEquals("选择优惠券", text(confirm, R.id.tv_confirm_order_coupon));
		assertEquals("5.0", text(confirm, R.id.tv_confirm_order_coupon_seller));
		assertEquals("￥30.0", text(confirm, R.id.tv_confirm_order_amount));
		click(confirm, R.id.btn_confirm_order_confirm);
		waitUntil(confirm::isFinishing);
		// A non-zero amount opens SettleAccountActivity with check set to true and the server's
		// order_no and id. The order has status 1 and both coupon records still read 0.
		SettleAccountActivity settle = nextActivity(SettleAccountActivity.class);
		assertTrue(settle.getIntent().getBooleanExtra("check", false));
		JSONObject order = orders().getJSONObject(0);
		assertEquals(order.getString("order_no") + " " + order.getString("id"),
				settle.getIntent().getStringExtra("order_no") + " " + settle.getIntent().getStringExtra("order_id"));
		assertEquals("1 30.0 李四的家", order.getString("status") + " " + order.getString("order_amount") + " "
				+ order.getString("address"));
		assertEquals("0", post("mysellerticket", "page", "1").getJSONObject("result").getJSONArray("inforow")
				.getJSONObject(0).getString("status"));
		assertEquals("0", post("myticket", "page", "1").getJSONObject("result").getJSONArray("inforow")
				.getJSONObject(0).getString("is_userd"));
		// The cart is emptied once the order is created, before any payment.
		assertTrue(StaticValues.myGoodsList.isEmpty());
	}

	// the balance covers the order: paid from the balance on the server, payment_success, the screen closes
	@Test
	public void settleAccountPaysFromBalance() throws Exception {
		address("张三", "1");
		login();
		PlaceOrderActivity place = placeOrder();
		// One 衬衫 costs ￥15.0 against a ￥50.0 balance, so the need-pay row stays hidden.
		tapGoods(place, 0, 0);
		click(place, R.id.btn_place_order_ok);
		final ConfirmOrderActivity confirm = nextActivity(ConfirmOrderActivity.class);
		waitUntil(() -> text(confirm, R.id.tv_confirm_order_address).equals("张三的家"));
		click(confirm, R.id.btn_confirm_order_confirm);
		waitUntil(confirm::isFinishing);
		final SettleAccountActivity settle = nextActivity(SettleAccountActivity.class);
		// Balance and amount load separately, so the test waits until both are filled.
		waitUntil(() -> text(settle, R.id.tv_settle_account_balance).equals("￥50.0")
				&& text(settle, R.id.tv_settle_account_amount).equals("￥15.0"));
		assertEquals(orders().getJSONObject(0).getString("order_no"), text(settle, R.id.tv_settle_account_order_number));
		assertEquals(View.GONE, settle.findViewById(R.id.ll_settle_account_need_pay).getVisibility());
		click(settle, R.id.btn_settle_account_confirm);
		waitUntil(settle::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(place.isFinishing());
		JSONObject order = orders().getJSONObject(0);
		// The order is paid from the balance with status 2 and pay_type 1, and the balance falls
		// to 50 − 15 = 35.0.
		assertEquals("2 1 35.0", order.getString("status") + " " + order.getString("pay_type") + " " + balance());
	}

	// a short balance leaves the rest to the ticked way: unpaid billing changes nothing, WeChat and cash settle
	@Test
	public void settleAccountPaysTheRestTheTickedWay() throws Exception {
		address("张三", "1");
		// Two orders of goods 7 × 2, each ￥90.0 (羽绒服 costs ￥45.0 in orderDetailShowsTheOrder).
		// With a ￥50.0 balance, the first order needs 90 − 50 = ￥40.0 from the ticked way.
		order("[{\"goods_id\":\"7\",\"num\":2}]");
		order("[{\"goods_id\":\"7\",\"num\":2}]");
		login();
		final ListView orders = ordersTab();
		waitUntil(() -> orders.getChildCount() > 2);
		SettleAccountActivity settle = payRow(orders, 0);
		assertEquals("￥40.0", text(settle, R.id.tv_settle_account_need_pay));
		// Billing.pay is still false, so alipay ends with 支付未完成, the screen stays open, and the
		// server keeps status 1 and balance 50.0.
		click(settle, R.id.ll_setele_account_alipay);
		assertEquals("支付未完成", toastAfter(settle.findViewById(R.id.btn_settle_account_confirm)::performClick));
		assertFalse(settle.isFinishing());
		assertEquals("1 50.0", orders().getJSONObject(0).getString("status") + " " + balance());
		// With Billing.pay true, WeChat completes the payment. The whole balance goes into the
		// order, leaving 0.0, and the order records status 2 with its pay_type.
		Billing.pay = true;
		click(settle, R.id.ll_setele_account_wechat);
		click(settle, R.id.btn_settle_account_confirm);
		waitUntil(settle::isFinishing);
		JSONObject order = orders().getJSONObject(0);
		assertEquals("2 9 0.0", order.getString("status") + " " + order.getString("pay_type") + " " + balance());
		// The balance is now 0, so the second order needs the full ￥90.0. Confirming without
		// ticking another way records pay_type 2, which the order detail shows as 现金支付.
		settle = payRow(orders, 1);
		assertEquals("￥90.0", text(settle, R.id.tv_settle_account_need_pay));
		click(settle, R.id.btn_settle_account_confirm);
		waitUntil(settle::isFinishing);
		order = orders().getJSONObject(1);
		assertEquals("2 2", order.getString("status") + " " + order.getString("pay_type"));
	}

	// the orders tab lists ten a page, newest first, with status (a paid row's icon opens nothing, even in a
	// reused row); 取消 cancels; the end loads more until empty
	@Test
	public void ordersTabListsPagesAndCancels() throws Exception {
		// Eleven orders are made; order 10 is then paid and order 9 cancelled. Newest first, the
		// rows read 11 未付款, 10 已付款, 9 已取消.
		address("张三", "1");
		for (int i = 0; i < 11; i++) {
			order("[{\"goods_id\":\"1\",\"num\":1}]");
		}
		post("payorder", "order_id", "10", "pay_type", "1");
		post("cancelorder", "orderid", "9");
		login();
		final ListView orders = ordersTab();
		waitUntil(() -> orders.getChildCount() > 2);
		assertEquals(11, orders.getAdapter().getCount());
		JSONObject newest = orders().getJSONObject(0);
		View row = orders.getChildAt(0);
		assertEquals(newest.getString("order_no") + " ￥15.0 张三的家 " + newest.getString("create_time") + " 未付款",
				texts(row, R.id.tv_item_my_order_number, R.id.tv_item_my_order_amount, R.id.tv_item_my_order_address,
						R.id.tv_item_my_order_time, R.id.tv_item_my_order_state));
		assertEquals("已付款", text(orders.getChildAt(1), R.id.tv_item_my_order_state));
		assertEquals("已取消", text(orders.getChildAt(2), R.id.tv_item_my_order_state));
		// getView(1, …) binds the paid order into a view first built for the unpaid row 0. Its
		// state icon must still open no option bar and start no screen.
		View reused = orders.getAdapter().getView(1, orders.getAdapter().getView(0, null, orders), orders);
		reused.findViewById(R.id.iv_item_my_order_state).performClick();
		assertEquals(View.GONE, reused.findViewById(R.id.ll_item_my_order_option).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
		View option = row.findViewById(R.id.ll_item_my_order_option);
		// Each tap on the icon toggles the option bar, and the third tap reopens it so 取消 can be
		// tapped.
		row.findViewById(R.id.iv_item_my_order_state).performClick();
		assertEquals(View.VISIBLE, option.getVisibility());
		row.findViewById(R.id.iv_item_my_order_state).performClick();
		assertEquals(View.GONE, option.getVisibility());
		row.findViewById(R.id.iv_item_my_order_state).performClick();
		assertEquals("订单取消成功", toastAfter(() -> option.findViewById(R.id.btn_item_order_cancel).performClick()));
		idle();
		// After cancelling, the row reads 已取消 with its options hidden, and the server holds status
		// 3.
		assertEquals("已取消", text(orders.getChildAt(0), R.id.tv_item_my_order_state));
		assertEquals(View.GONE, orders.getChildAt(0).findViewById(R.id.ll_item_my_order_option).getVisibility());
		assertEquals("3", orders().getJSONObject(0).getString("status"));
		// While ShopServer.down is set, scrolling to the last row gets one answer, which fails.
		// Scrolling away and back must then request the page again, until the adapter count
		// reaches 12.
		ShopServer.down = true;
		answered(1, () -> {
			orders.setSelection(orders.getAdapter().getCount() - 1);
			idle();
		});
		ShopServer.down = false;
		orders.setSelection(0);
		idle();
		orders.setSelection(orders.getAdapter().getCount() - 1);
		waitUntil(() -> orders.getAdapter().getCount() == 12);
		// the empty third page may already be asked for by the layout that showed the second
		orders.setSelection(orders.getAdapter().getCount() - 1);
		// The following page is empty, which ends loading with 没有更多订单了.
		waitUntil(() -> "没有更多订单了".equals(ShadowToast.getTextOfLatestToast()));
		orders.setSelection(0);
		idle();
		orders.getChildAt(0).performClick();
		OrderDetailActivity detail = nextActivity(OrderDetailActivity.class);
		assertEquals(newest.getString("order_no"), detail.getIntent().getStringExtra("order_no"));
		// A reply whose inforow is null, fetched on the resume reload, leaves the list empty and
		// shows the empty image.
		ShopServer.answer("myorderinfo", "{\"code\":\"0\",\"message\":\"\",\"result\":{\"page\":\"1\",\"inforow\":null}}");
		assertEquals("没有更多订单了", toastAfter(() -> app.pause().resume()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_my_order_empty).getVisibility());
	}

	// a row opens the detail: goods rows, amounts, the cash pay method, the receiver and note; no options when paid
	@Test
	public void orderDetailShowsTheOrder() throws Exception {
		address("张三", "1");
		// Goods 7 × 2 and goods 1 × 1 give 90 + 15 = ￥105.0 with no post cost. The order is paid
		// with pay_type 2, which the detail shows as 现金支付.
		order("[{\"goods_id\":\"7\",\"num\":2},{\"goods_id\":\"1\",\"num\":1}]");
		post("payorder", "order_id", "1", "pay_type", "2");
		login();
		final ListView orders = ordersTab();
		waitUntil(() -> orders.getChildCount() > 1);
		orders.getChildAt(0).performClick();
		final OrderDetailActivity detail = nextActivity(OrderDetailActivity.class);
		final ViewGroup goods = (ViewGroup) detail.findViewById(R.id.ll_order_detail_goods);
		waitUntil(() -> goods.getChildCount() == 2);
		int[] cells = {R.id.tv_item_order_detail_goods_name, R.id.tv_item_order_detail_goods_amount,
				R.id.tv_item_order_detail_goods_money};
		assertEquals("羽绒服 2 ￥90.0, 衬衫 1 ￥15.0", texts(goods.getChildAt(0), cells) + ", " + texts(goods.getChildAt(1), cells));
		assertEquals("￥105.0 ￥0.0 现金支付 ￥105.0 张三 13900000000 张三的家 下午取", texts(detail.getWindow().getDecorView(),
				R.id.tv_order_detail_goods_account, R.id.tv_order_detail_post_cost, R.id.tv_order_detail_pay_method,
				R.id.tv_order_detail_order_account, R.id.tv_order_detail_name, R.id.tv_order_detail_phone,
				R.id.tv_order_detail_address, R.id.tv_order_detail_note));
		// A paid order shows no option bar.
		assertEquals(View.GONE, detail.findViewById(R.id.ll_order_detail_option).getVisibility());
	}

	// an unpaid order's detail offers 付款 (SettleAccountActivity) and 取消 (cancelled on the server, options gone)
	@Test
	public void orderDetailPaysAndCancels() throws Exception {
		address("张三", "1");
		order("[{\"goods_id\":\"1\",\"num\":1}]");
		login();
		final ListView orders = ordersTab();
		waitUntil(() -> orders.getChildCount() > 1);
		orders.getChildAt(0).performClick();
		final OrderDetailActivity detail = nextActivity(OrderDetailActivity.class);
		final View option = detail.findViewById(R.id.ll_order_detail_option);
		// The option bar appears only once the detail has loaded an unpaid order.
		waitUntil(() -> option.getVisibility() == View.VISIBLE);
		click(detail, R.id.btn_order_detail_pay);
		SettleAccountActivity settle = nextActivity(SettleAccountActivity.class);
		assertEquals(orders().getJSONObject(0).getString("order_no"), settle.getIntent().getStringExtra("order_no"));
		// 付款 has started SettleAccountActivity, yet the detail stays open and its 取消 still cancels
		// the order on the server.
		assertEquals("订单取消成功", toastAfter(() -> detail.findViewById(R.id.btn_order_detail_cancel).performClick()));
		waitUntil(() -> option.getVisibility() == View.GONE);
		assertEquals("3", orders().getJSONObject(0).getString("status"));
	}

	/**
	 * Builds MainActivity through setup() and waits until the home grid has children, so
	 * placeOrder() has a project to tap. It also sets the app and main fields that the other
	 * helpers use.
	 */
	private void start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		main = app.get();
		final GridView grid = (GridView) main.findViewById(R.id.gv_home_project);
		waitUntil(() -> grid.getChildCount() > 0);
	}

	/** Starts the app and logs in through the drawer's login item and LoginActivity. */
	private void login() {
		start();
		// While logged out, the drawer's tv_item_menu_logout item leads to LoginActivity, and that
		// screen finishing counts as a successful login.
		click(main, R.id.tv_item_menu_logout);
		LoginActivity login = nextActivity(LoginActivity.class);
		type(login, R.id.et_login_phone, "13800138000");
		type(login, R.id.et_login_pwd, "1234567");
		click(login, R.id.btn_login_login);
		waitUntil(login::isFinishing);
	}

	/** Taps the home grid's first project (洗衣) and waits for its goods. */
	private PlaceOrderActivity placeOrder() {
		((GridView) main.findViewById(R.id.gv_home_project)).getChildAt(0).performClick();
		// Waits until pages 0 and 2 both have rows, because tests read goods from both pages.
		final PlaceOrderActivity place = nextActivity(PlaceOrderActivity.class);
		waitUntil(() -> goods(place, 0) != null && goods(place, 0).getChildCount() > 0
				&& goods(place, 2) != null && goods(place, 2).getChildCount() > 0);
		return place;
	}

	/**
	 * Finds a page's fragment by the "android:switcher:<pager id>:<position>" tag that
	 * FragmentPagerAdapter gives it. Returns null until the fragment and its view exist, so
	 * waitUntil can poll it.
	 */
	private static ListView goods(PlaceOrderActivity place, int page) {
		Fragment f = place.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vp_place_order_content + ":" + page);
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.lv_place_order_content_list);
	}

	/**
	 * Idles after each tap so the cart and the bottom totals settle before the next tap. A
	 * repeated row index adds that item once more.
	 */
	private static void tapGoods(PlaceOrderActivity place, int page, int... rows) {
		for (int row : rows) {
			goods(place, page).getChildAt(row).performClick();
			idle();
		}
	}

	/** Logged in, 衬衫 and T恤 in the cart, the basket opened from PlaceOrderActivity. */
	private MyBasketActivity basket() {
		login();
		PlaceOrderActivity place = placeOrder();
		tapGoods(place, 0, 0, 1);
		click(place, R.id.iv_place_order_basket);
		return nextActivity(MyBasketActivity.class);
	}

	/**
	 * Only visible slots count, so "[]" means no slot is shown.
	 */
	private static String labels(PlaceOrderActivity place) {
		List<String> names = new ArrayList<String>();
		for (int id : LABELS) {
			if (place.findViewById(id).getVisibility() == View.VISIBLE) {
				names.add(text(place.findViewById(id), R.id.tv_place_order_project));
			}
		}
		return names.toString();
	}

	/** The one label coloured red (-1 when not exactly one). */
	private static int redLabel(PlaceOrderActivity place) {
		// Compares each label's current text colour with the theme red. The first match stores its
		// index; any further match turns the result to -2, and it stays -2.
		int red = place.getResources().getColor(R.color.red_theme);
		int found = -1;
		for (int i = 0; i < LABELS.length; i++) {
			View label = place.findViewById(LABELS[i]);
			if (((TextView) label.findViewById(R.id.tv_place_order_project)).getCurrentTextColor() == red) {
				found = found == -1 ? i : -2;
			}
		}
		return found;
	}

	/**
	 * Formats each item as name, number and a √ when selected, for example 衬衫 × 2 ticked becomes
	 * 衬衫2√.
	 */
	private static String cart(List<CartGoodsDao> goods) {
		List<String> items = new ArrayList<String>();
		for (CartGoodsDao g : goods) {
			items.add(g.getName() + g.getNumber() + (g.isSelected() ? "√" : ""));
		}
		return items.toString();
	}

	private RadioGroup tabs() {
		return (RadioGroup) main.findViewById(R.id.rg_main_button);
	}

	/**
	 * Child 1 of the main RadioGroup is the orders tab.
	 */
	private ListView ordersTab() {
		tabs().getChildAt(1).performClick();
		idle();
		return (ListView) main.findViewById(R.id.lv_my_order_content);
	}

	/** Opens an unpaid row's options, taps 付款 and waits for the amounts. */
	private static SettleAccountActivity payRow(ListView orders, int index) {
		View row = orders.getChildAt(index);
		row.findViewById(R.id.iv_item_my_order_state).performClick();
		row.findViewById(R.id.btn_item_order_pay).performClick();
		final SettleAccountActivity settle = nextActivity(SettleAccountActivity.class);
		waitUntil(() -> settle.findViewById(R.id.ll_settle_account_need_pay).getVisibility() == View.VISIBLE);
		return settle;
	}

	/** In the coupon screen just opened, taps 使用 on the first row and hands its result back. */
	private static void pickCoupon(Activity caller, Class<? extends Activity> screen) {
		final Activity coupons = nextActivity(screen);
		final ListView list = (ListView) coupons.findViewById(R.id.lv_my_coupon_content);
		waitUntil(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.tv_item_coupon_state).performClick();
		returnResult(caller, coupons);
	}

	/**
	 * Joins the texts with single spaces and no leading space.
	 */
	private static String texts(View root, int... ids) {
		StringBuilder all = new StringBuilder();
		for (int id : ids) {
			all.append(all.length() > 0 ? " " : "").append(text(root, id));
		}
		return all.toString();
	}

	/** An address of user 1 on the server (address "<name>的家"). */
	private static void address(String name, String isDefault) {
		post("address_edit", "accept_name", name, "mobile", "13900000000", "province", "350000", "city", "350200",
				"area", "350203", "address", name + "的家", "default", isDefault);
	}

	/** An order of user 1 on the server, to address 1, note 下午取. */
	private static void order(String gids) {
		post("addorderapp", "gids", gids, "addressid", "1", "postscript", "下午取");
	}

	/**
	 * The first page of the user's orders, newest first; tests treat index 0 as the newest order.
	 */
	private static JSONArray orders() throws Exception {
		return post("myorderinfo", "page", "1").getJSONObject("result").getJSONArray("inforow");
	}

	private static String balance() throws Exception {
		return post("account_log").getJSONObject("result").getString("balance");
	}
}
