/*
 * Maps one cart row for ORMLite, with an id generated on insert. uid ties the row to the user
 * whose uid was current when CartGoodsController created it. goods_id alone is not a key; the
 * controller matches rows on uid plus goods_id.
 */
package com.brabevel.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 购物篮中的商品，按用户uid区分
 */
@DatabaseTable(tableName = "cart_goods")
public class CartGoodsDao{

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String goods_id;
	@DatabaseField
	private String imageUrl;
	@DatabaseField
	private String name;
	/**
	 * Quantity; CartGoodsController raises or lowers it one step at a time.
	 */
	@DatabaseField
	private int number;
	@DatabaseField
	private double price;
	@DatabaseField
	private boolean selected;
	@DatabaseField
	private String uid;

	public CartGoodsDao(){
	}

	public String getGoods_id(){
		return goods_id;
	}

	public void setGoods_id(String goods_id){
		this.goods_id = goods_id;
	}

	public String getImageUrl(){
		return imageUrl;
	}

	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public int getNumber(){
		return number;
	}

	public void setNumber(int number){
		this.number = number;
	}

	public double getPrice(){
		return price;
	}

	public void setPrice(double price){
		this.price = price;
	}

	public boolean isSelected(){
		return selected;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

	/**
	 * uid has no getter; queries filter on the uid column instead.
	 */
	public void setUid(String uid){
		this.uid = uid;
	}
}
