/*
 * Carries one advert's name, link, image and text content; url can be set but has no getter, so it
 * cannot be read back from this object.
 */
package com.brabevel.bean;

/**
 * 首页广告
 */
public class AdvertBean{

	private String name;
	private String url;
	private String image;
	private String content;

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public void setUrl(String url){
		this.url = url;
	}

	public String getImage(){
		return image;
	}

	public void setImage(String image){
		this.image = image;
	}

	public String getContent(){
		return content;
	}

	public void setContent(String content){
		this.content = content;
	}
}
