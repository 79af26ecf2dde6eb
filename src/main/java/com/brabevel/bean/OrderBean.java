/*
 * Holds one order's id, number, address parts, time, state, payment type and total, all as
 * strings. province, city, area and pay_type can be set but not read, so address is the only
 * readable part of the location.
 */
package com.brabevel.bean;

/**
 * 订单
 */
public class OrderBean{

	private String orderID;
	private String orderNum;
	private String province;
	private String city;
	private String area;
	private String address;
	private String time;
	/**
	 * State is text and must be compared with equals.
	 */
	private String state;
	private String pay_type;
	/**
	 * Total kept as text; parse it before any arithmetic.
	 */
	private String totalAmount;

	public String getOrderID(){
		return orderID;
	}

	public void setOrderID(String orderID){
		this.orderID = orderID;
	}

	public String getOrderNum(){
		return orderNum;
	}

	public void setOrderNum(String orderNum){
		this.orderNum = orderNum;
	}

	public void setProvince(String province){
		this.province = province;
	}

	public void setCity(String city){
		this.city = city;
	}

	public void setArea(String area){
		this.area = area;
	}

	public String getAddress(){
		return address;
	}

	public void setAddress(String address){
		this.address = address;
	}

	public String getTime(){
		return time;
	}

	public void setTime(String time){
		this.time = time;
	}

	public String getState(){
		return state;
	}

	public void setState(String state){
		this.state = state;
	}

	public void setPay_type(String pay_type){
		this.pay_type = pay_type;
	}

	public String getTotalAmount(){
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount){
		this.totalAmount = totalAmount;
	}
}
