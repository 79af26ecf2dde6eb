/*
 * Holds one merchant coupon as strings. id, status, name, value and the start and end times are
 * readable. username, tid, level, size, img, key and add_time can only be set. value and the times
 * are text and must be parsed before any sum or comparison.
 */
package com.brabevel.bean;

/**
 * 商家券
 */
public class SellerCouponBean{

	private String id;
	private String username;
	private String tid;
	/**
	 * Readable here, while the platform coupon can only set its status.
	 */
	private String status;
	private String name;
	private String value;
	private String start_time;
	private String end_time;
	private String level;
	private String size;
	private String img;
	private String key;
	private String add_time;

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	public void setUsername(String username){
		this.username = username;
	}

	public void setTid(String tid){
		this.tid = tid;
	}

	public String getStatus(){
		return status;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getValue(){
		return value;
	}

	public void setValue(String value){
		this.value = value;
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

	public void setLevel(String level){
		this.level = level;
	}

	public void setSize(String size){
		this.size = size;
	}

	public void setImg(String img){
		this.img = img;
	}

	public void setKey(String key){
		this.key = key;
	}

	public void setAdd_time(String add_time){
		this.add_time = add_time;
	}
}
