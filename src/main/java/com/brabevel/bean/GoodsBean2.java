/*
 * Holds one goods line inside an order's detail, with every field a string, including prices,
 * quantity and weight, so totals need parsing first. Only img, real_price, goods_nums and
 * goods_array can be read back. The ids and the other fields are write-only in this class.
 */
package com.brabevel.bean;

/**
 * 订单详情中的商品
 */
public class GoodsBean2{

	private String id;
	private String order_id;
	private String goods_id;
	private String img;
	private String product_id;
	/**
	 * Write-only; of the two prices, only real_price can be read from this object.
	 */
	private String goods_price;
	private String real_price;
	/**
	 * Quantity as text, for example "2"; parse it before multiplying by a price.
	 */
	private String goods_nums;
	private String goods_weight;
	private String goods_array;
	private String is_send;
	private String is_checkout;
	private String delivery_id;

	public void setId(String id){
		this.id = id;
	}

	public void setOrder_id(String order_id){
		this.order_id = order_id;
	}

	public void setGoods_id(String goods_id){
		this.goods_id = goods_id;
	}

	public String getImg(){
		return img;
	}

	public void setImg(String img){
		this.img = img;
	}

	public void setProduct_id(String product_id){
		this.product_id = product_id;
	}

	public void setGoods_price(String goods_price){
		this.goods_price = goods_price;
	}

	public String getReal_price(){
		return real_price;
	}

	public void setReal_price(String real_price){
		this.real_price = real_price;
	}

	public String getGoods_nums(){
		return goods_nums;
	}

	public void setGoods_nums(String goods_nums){
		this.goods_nums = goods_nums;
	}

	public void setGoods_weight(String goods_weight){
		this.goods_weight = goods_weight;
	}

	public String getGoods_array(){
		return goods_array;
	}

	public void setGoods_array(String goods_array){
		this.goods_array = goods_array;
	}

	public void setIs_send(String is_send){
		this.is_send = is_send;
	}

	public void setIs_checkout(String is_checkout){
		this.is_checkout = is_checkout;
	}

	public void setDelivery_id(String delivery_id){
		this.delivery_id = delivery_id;
	}
}
