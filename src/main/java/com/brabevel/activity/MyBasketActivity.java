/*
 * Shows the shopping basket held in the shared list StaticValues.myGoodsList. The user can tick
 * items, change quantities and delete them, and the ticked items are summed into the total at the
 * bottom. Every change is made on the in-memory CartGoodsDao and also through CartGoodsController,
 * and calculate() runs afterwards so the total stays current. The edit button switches between
 * settle mode and delete mode. MyOrderAdapter reads rows straight from the shared list, so it must
 * be notified whenever that list or its items change, and settling opens order confirmation and
 * closes this screen.
 */
package com.brabevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.constant.StaticValues;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.db.CartGoodsController;
import com.brabevel.util.ImageLoaderUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 我的购物篮
 */
public class MyBasketActivity extends Activity implements View.OnClickListener {
	private TextView tvPrice;
	private ListView lvContent;
	private ImageView ivSelectAll;
	/**
	 * Flipped only by the select-all icon; ticking single rows never changes it, so the next
	 * select-all press always inverts this flag rather than the rows' current state.
	 */
	private boolean isSelectAll = false;
	private Button btnEdit;
	/**
	 * Starts false, so initUI always shows the edit and settle labels when the screen opens;
	 * onClick keeps the two button labels in step with it.
	 */
	private boolean isEditing = false;
	private MyOrderAdapter adapter;
	private Button btnSettle;
	/** One decimal place and at least one integer digit, for the bottom total and each row. */
	private final DecimalFormat df = new DecimalFormat("#####0.0");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_basket);
		initUI();
	}

	private void initUI() {
		// 返回按钮
		findViewById(R.id.iv_my_basket_back).setOnClickListener(this);
		// 编辑,完成
		btnEdit = (Button) findViewById(R.id.btn_my_basket_edit);
		lvContent = (ListView) findViewById(R.id.lv_my_basket_content);
		ivSelectAll = (ImageView) findViewById(R.id.iv_my_basket_select_all);
		tvPrice = (TextView) findViewById(R.id.tv_my_basket_cost);
		ivSelectAll.setOnClickListener(this);
		// 结算,删除
		btnSettle = (Button) findViewById(R.id.btn_my_basket_ok);
		if (isEditing) { // 是编辑状态
			btnEdit.setText(R.string.str_complete);
			btnSettle.setText(R.string.str_delete);
		} else { // 不是编辑状态
			btnEdit.setText(R.string.str_edit);
			btnSettle.setText(R.string.str_to_settle);
		}
		// 添加监听
		btnEdit.setOnClickListener(this);
		btnSettle.setOnClickListener(this);
		ImageView ivEmptyView = (ImageView) findViewById(R.id.iv_my_basket_content_empty);
		// Empty-view visibility is set from the list size when the screen is built and after a delete.
		if (StaticValues.myGoodsList.size() > 0) {
			ivEmptyView.setVisibility(View.GONE);
		} else {
			ivEmptyView.setVisibility(View.VISIBLE);
		}
		// The adapter is attached before calculate(), which writes to tvPrice, so tvPrice must
		// already be found above.
		adapter = new MyOrderAdapter();
		lvContent.setAdapter(adapter);
		calculate();
	}

	/**
	 * 计算总价
	 */
	private void calculate() {
		// Each ticked item adds price times quantity; e.g. ticked rows of 12.5 × 2 and 3.0 × 1
		// give 28.0, and unticked rows add nothing.
		double totalPrice = 0;
		for (CartGoodsDao goodsDao : StaticValues.myGoodsList) {
			if (goodsDao.isSelected()) {
				totalPrice += goodsDao.getPrice() * goodsDao.getNumber();
			}
		}
		// A sum of zero, as with nothing ticked, gets the fixed zero text instead of being
		// formatted.
		if (totalPrice > 0) {
			// So 7.06 shows as "￥7.1".
			tvPrice.setText("￥" + df.format(totalPrice));
		} else {
			tvPrice.setText("￥0.0");
		}

	}

	/**
	 * 改变全选状态
	 */
	private void changeSelectAll() {
		// The new flag goes to every item both in memory and in the database; then the icon, the
		// rows and the total are refreshed.
		isSelectAll = !isSelectAll;
		for (CartGoodsDao goodsDao : StaticValues.myGoodsList) {
			goodsDao.setSelected(isSelectAll);
			CartGoodsController.changeState(goodsDao.getGoods_id(), isSelectAll);
		}
		if (isSelectAll) {
			ivSelectAll.setImageResource(R.drawable.select_t);
		} else {
			ivSelectAll.setImageResource(R.drawable.select_f);
		}
		adapter.notifyDataSetChanged();
		calculate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_my_basket_back: // 返回按钮
			finish();
			break;
		case R.id.btn_my_basket_edit: // 编辑、完成
			if (isEditing) {
				isEditing = false;
				btnEdit.setText(R.string.str_edit);
				btnSettle.setText(R.string.str_to_settle);
			} else {
				isEditing = true;
				btnEdit.setText(R.string.str_complete);
				btnSettle.setText(R.string.str_delete);
			}
			break;
		case R.id.iv_my_basket_select_all: // 全选
			changeSelectAll();
			break;
		case R.id.btn_my_basket_ok: // 结算、删除
			if (isEditing) { // 正在编辑，删除操作
				// Ticked items are gathered first and removed in a second loop, because removing
				// from myGoodsList inside its own for-each would throw
				// ConcurrentModificationException.
				ArrayList<CartGoodsDao> deleteGoods = new ArrayList<CartGoodsDao>();
				for (CartGoodsDao goodsDao : StaticValues.myGoodsList) {
					if (goodsDao.isSelected()) {
						deleteGoods.add(goodsDao);
					}
				}
				for (CartGoodsDao deleteGoodsDao : deleteGoods) {
					StaticValues.myGoodsList.remove(deleteGoodsDao);
					CartGoodsController.deleteByGoodsID(deleteGoodsDao.getGoods_id());	//删除
				}
				adapter.notifyDataSetChanged();
				calculate();
				// This only reveals the empty picture; nothing here hides it again.
				if (StaticValues.myGoodsList.isEmpty()) {
					findViewById(R.id.iv_my_basket_content_empty).setVisibility(View.VISIBLE);
				}
			} else { // 不是编辑状态，结算操作
				// Settling needs the total quantity of ticked items; e.g. ticked rows of 2 and 3
				// pieces give 5, while no ticked rows give 0 and the toast.
				int number = 0;
				for (CartGoodsDao goodsDao : StaticValues.myGoodsList) {
					if (goodsDao.isSelected()) {
						number = number + goodsDao.getNumber();
					}
				}
				if (number > 0) {
					// 进入订单确认页面
					Intent intent = new Intent(this, ConfirmOrderActivity.class);
					startActivity(intent);
					// finish() drops this screen from the back stack, so leaving the confirmation
					// screen does not come back to the basket.
					finish();
				} else {
					Toast.makeText(MyBasketActivity.this, "您还没有下单哦", Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Positions index the shared list at bind time, so rows always show its current contents once
	 * notified.
	 */
	class MyOrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return StaticValues.myGoodsList.size();
		}

		@Override
		public CartGoodsDao getItem(int position) {
			return StaticValues.myGoodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row inflates its layout and caches its views in the tag; a recycled row reuses
			// that cached holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(MyBasketActivity.this).inflate(R.layout.item_list_basket, null);

				viewHolder.ivChoose = (ImageView) convertView.findViewById(R.id.iv_item_basket_choose);
				viewHolder.ivClothes = (ImageView) convertView.findViewById(R.id.iv_item_basket_clothes);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_item_basket_name);
				viewHolder.tvUnitPrice = (TextView) convertView.findViewById(R.id.tv_item_basket_unit_price);
				viewHolder.tvTotalPrice = (TextView) convertView.findViewById(R.id.tv_item_basket_total_price);
				viewHolder.ivSubtract = (ImageView) convertView.findViewById(R.id.iv_item_basket_subtract);
				viewHolder.etNumber = (EditText) convertView.findViewById(R.id.et_item_basket_number);
				viewHolder.ivAdd = (ImageView) convertView.findViewById(R.id.iv_item_basket_add);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 绑定数据
			final CartGoodsDao bean = getItem(position);
			final ViewHolder holder = viewHolder;
			if (bean.isSelected()) {
				viewHolder.ivChoose.setImageResource(R.drawable.select_t);
			} else {
				viewHolder.ivChoose.setImageResource(R.drawable.select_f);
			}
			// 衣服图片
			ImageLoaderUtil.DisplayImage("http://www.laundry.example/" + bean.getImageUrl(), viewHolder.ivClothes, 0);
			// 衣服名称
			viewHolder.tvName.setText(bean.getName());
			// 单价
			viewHolder.tvUnitPrice.setText("单价：￥" + df.format(bean.getPrice()));
			// 总计
			viewHolder.tvTotalPrice.setText("总计：￥" + df.format(bean.getPrice() * bean.getNumber()));
			// 数量
			viewHolder.etNumber.setText(bean.getNumber() + "");

			// A tick updates the bean, the database and the total, then redraws only this row's
			// icon instead of the whole list.
			viewHolder.ivChoose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 选择状态的切换
					bean.setSelected(!bean.isSelected());
					CartGoodsController.changeState(bean.getGoods_id(), bean.isSelected());
					calculate();
					// 改变图标的显示
					if (bean.isSelected()) {
						holder.ivChoose.setImageResource(R.drawable.select_t);
					} else {
						holder.ivChoose.setImageResource(R.drawable.select_f);
					}
				}
			});

			viewHolder.ivSubtract.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The quantity is read from the bean, so memory and database change from the same
					// count.
					int number = bean.getNumber();
					// The quantity never drops below 1: at 1 the press does nothing; at 3 it
					// becomes 2, and the row total is redrawn as price × 2.
					if (number > 1) {
						bean.setNumber(number - 1);
						holder.etNumber.setText(bean.getNumber() + "");
						holder.tvTotalPrice.setText("总计：￥" + df.format(bean.getPrice() * bean.getNumber()));
						CartGoodsController.subtract(bean.getGoods_id()); // 数据库操作
						calculate();
					}
				}
			});

			// There is no upper bound here; the whole bean is handed to addOrUpdate, while the
			// minus button passes only the goods id to subtract.
			viewHolder.ivAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int number = bean.getNumber();
					bean.setNumber(number + 1);
					holder.etNumber.setText(bean.getNumber() + "");
					holder.tvTotalPrice.setText("总计：￥" + df.format(bean.getPrice() * bean.getNumber()));
					CartGoodsController.addOrUpdate(bean);
					calculate();
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one row's views in the row's tag, so getView skips findViewById when a row is reused.
	 */
	class ViewHolder {
		public ImageView ivChoose;
		public ImageView ivClothes;
		public TextView tvName;
		public TextView tvUnitPrice;
		public TextView tvTotalPrice;
		public ImageView ivSubtract;
		public EditText etNumber;
		public ImageView ivAdd;
	}
}
