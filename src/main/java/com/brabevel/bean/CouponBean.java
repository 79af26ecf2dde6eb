/*
 * Holds one coupon record with every field a string, including value, the start and end times, and
 * the isClose and isUsed flags. Any sum or date comparison must therefore parse these fields
 * first. username, status, card_name and card_pwd can be set but have no getter, so code that
 * reads a CouponBean cannot see them.
 */
package com.brabevel.bean;

/**
 * 平台优惠券
 */
public class CouponBean{

	private String id;
	private String username;
	private String name;
	private String status;
	private String card_name;
	private String card_pwd;
	private String start_time;
	private String end_time;
	private String isClose;
	private String isUsed;
	/**
	 * Amount kept as text; parse it before adding or comparing.
	 */
	private String value;

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	public void setUsername(String username){
		this.username = username;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public void setCard_name(String card_name){
		this.card_name = card_name;
	}

	public void setCard_pwd(String card_pwd){
		this.card_pwd = card_pwd;
	}

	public String getStart_time(){
		return start_time;
	}

	public void setStart_time(String start_time){
		this.start_time = start_time;
	}

	public String getEnd_time(){
		return end_time;
	}

	public void setEnd_time(String end_time){
		this.end_time = end_time;
	}

	public String getIsClose(){
		return isClose;
	}

	public void setIsClose(String isClose){
		this.isClose = isClose;
	}

	public String getIsUsed(){
		return isUsed;
	}

	public void setIsUsed(String isUsed){
		this.isUsed = isUsed;
	}

	public String getValue(){
		return value;
	}

	public void setValue(String value){
		this.value = value;
	}
}
