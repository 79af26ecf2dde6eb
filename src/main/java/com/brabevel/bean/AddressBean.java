/*
 * Holds one delivery address as plain strings, giving the region both as ids (province, city,
 * area) and as names. The three names have setters only, so they can be written into the object
 * but not read back from it. isDefault and isCurrent are strings, so callers must compare them as
 * text and never as booleans.
 */
package com.brabevel.bean;

/**
 * 收货地址
 */
public class AddressBean{

	private String id;
	private String user_id;
	private String accept_name;
	private String phone;
	/**
	 * Region ids are strings; compare them with equals, not by number.
	 */
	private String province_id;
	private String city_id;
	private String area_id;
	private String address;
	private String isDefault;
	private String isCurrent;
	/**
	 * Write-only here: no getter exists for this field or for the city and area names.
	 */
	private String province_name;
	private String city_name;
	private String area_name;

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getUser_id(){
		return user_id;
	}

	public void setUser_id(String user_id){
		this.user_id = user_id;
	}

	public String getAccept_name(){
		return accept_name;
	}

	public void setAccept_name(String accept_name){
		this.accept_name = accept_name;
	}

	public String getPhone(){
		return phone;
	}

	public void setPhone(String phone){
		this.phone = phone;
	}

	public String getProvince_id(){
		return province_id;
	}

	public void setProvince_id(String province_id){
		this.province_id = province_id;
	}

	public String getCity_id(){
		return city_id;
	}

	public void setCity_id(String city_id){
		this.city_id = city_id;
	}

	public String getArea_id(){
		return area_id;
	}

	public void setArea_id(String area_id){
		this.area_id = area_id;
	}

	public String getAddress(){
		return address;
	}

	public void setAddress(String address){
		this.address = address;
	}

	public String getIsDefault(){
		return isDefault;
	}

	public void setIsDefault(String isDefault){
		this.isDefault = isDefault;
	}

	public String getIsCurrent(){
		return isCurrent;
	}

	public void setIsCurrent(String isCurrent){
		this.isCurrent = isCurrent;
	}

	public void setProvince_name(String province_name){
		this.province_name = province_name;
	}

	public void setCity_name(String city_name){
		this.city_name = city_name;
	}

	public void setArea_name(String area_name){
		this.area_name = area_name;
	}
}
