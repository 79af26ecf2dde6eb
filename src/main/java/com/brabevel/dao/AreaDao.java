/*
 * Maps rows of the area table for ORMLite, with area_id as a caller-supplied primary key. Each row
 * points to its parent through parent_id, which AreaController queries to walk from province down
 * to city and area. The empty constructor lets ORMLite build row objects.
 */
package com.brabevel.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 行政区划：省的parent_id为"0"
 */
@DatabaseTable(tableName = "area")
public class AreaDao{

	@DatabaseField(id = true)
	private String area_id;
	@DatabaseField
	private String area_name;
	@DatabaseField
	private String parent_id;

	public AreaDao(){
	}

	public String getArea_id(){
		return area_id;
	}

	public void setArea_id(String area_id){
		this.area_id = area_id;
	}

	public String getArea_name(){
		return area_name;
	}

	public void setArea_name(String area_name){
		this.area_name = area_name;
	}

	/**
	 * No getter: lookups by parent query the parent_id column directly.
	 */
	public void setParent_id(String parent_id){
		this.parent_id = parent_id;
	}
}
