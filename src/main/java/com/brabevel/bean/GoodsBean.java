/*
 * Describes one listed goods item. price is a double and can be used in sums directly. selected
 * has a setter but no getter, so the flag cannot be read back through this object.
 */
package com.brabevel.bean;

/**
 * 商品列表中的商品
 */
public class GoodsBean{

	private String id;
	private String imageUrl;
	private String name;
	private String instruction;
	private String time;
	/**
	 * Stays 0.0 when never set.
	 */
	private double price;
	private boolean selected;

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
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

	public String getInstruction(){
		return instruction;
	}

	public void setInstruction(String instruction){
		this.instruction = instruction;
	}

	public String getTime(){
		return time;
	}

	public void setTime(String time){
		this.time = time;
	}

	public double getPrice(){
		return price;
	}

	public void setPrice(double price){
		this.price = price;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}
}
