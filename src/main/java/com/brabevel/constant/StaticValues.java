package com.brabevel.constant;

import com.brabevel.bean.AddressBean;
import com.brabevel.dao.CartGoodsDao;

import java.util.ArrayList;

/**
 * 全局共享的数据
 */
public class StaticValues{

	/** 当前用户的购物篮 */
	public static ArrayList<CartGoodsDao> myGoodsList = new ArrayList<>();

	/** 当前用户的收货地址 */
	public static ArrayList<AddressBean> addressList = new ArrayList<>();
}
