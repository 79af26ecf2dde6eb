/*
 * Maps the project table for ORMLite, with projectId as a primary key supplied by the caller, not
 * generated. The grid adapter reads name and imgUrl, joining imgUrl to a server base to load the
 * picture. The no-argument constructor lets ORMLite build rows.
 */
package com.brabevel.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 首页项目（一级分类）
 */
@DatabaseTable(tableName = "project")
public class ProjectDao{

	@DatabaseField(id = true)
	private String projectId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String imgUrl;

	public ProjectDao(){
	}

	public String getProjectId(){
		return projectId;
	}

	public void setProjectId(String projectId){
		this.projectId = projectId;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getImgUrl(){
		return imgUrl;
	}

	public void setImgUrl(String imgUrl){
		this.imgUrl = imgUrl;
	}
}
