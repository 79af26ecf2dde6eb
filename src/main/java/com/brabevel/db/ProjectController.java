/*
 * Static helpers around an ORMLite DAO for ProjectDao rows with String ids. The DAO is fetched
 * from DBController on every call. Each method catches SQL errors and not-initialized errors,
 * prints them, and reports failure by returning false or an empty list instead of throwing.
 */
package com.brabevel.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.brabevel.dao.ProjectDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProjectController{

	private static Dao<ProjectDao, String> getDao() throws SQLException, DBNotInitializeException{
		return DBController.getDB().getDao(ProjectDao.class);
	}

	public static boolean addOrUpdate(ProjectDao dto){
		try{
			getDao().createOrUpdate(dto);
			return true;
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean Update(ProjectDao dto){
		try{
			getDao().update(dto);
			return true;
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replaces the whole stored set: it deletes every current row, then saves each given project
	 * one at a time. A failed delete or any failed save makes the result false, but later saves
	 * still run, so the table can end up partly written.
	 */
	public static boolean addOrUpdate(ArrayList<ProjectDao> projectList){
		boolean done = true;
		try{
			ArrayList<ProjectDao> dbList = queryAll();
			getDao().delete(dbList);
		}catch (SQLException e){
			e.printStackTrace();
			done = false;
		}catch (DBNotInitializeException e){
			e.printStackTrace();
			done = false;
		}
	
		for (ProjectDao project : projectList){
			if (!addOrUpdate(project)){
				done = false;
			}
		}
		return done;
	}
	
	/**
	 * A null result, an empty table or any error all yield a new empty list, so callers never
	 * receive null.
	 */
	public static ArrayList<ProjectDao> queryAll(){
		try{
			QueryBuilder<ProjectDao, String> queryBuilder = getDao().queryBuilder();
			List<ProjectDao> resultList = getDao().query(queryBuilder.prepare());
			if (resultList != null && resultList.size() > 0){
				return (ArrayList<ProjectDao>) resultList;
			}
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return new ArrayList<ProjectDao>();
	}
	
	/**
	 * Runs raw ALTER TABLE SQL through the project DAO; errors are only printed.
	 */
	public static void AddColumn(){
		try{
			getDao().executeRaw("ALTER  TABLE BabyGrowInfo ADD COLUMN  test VARCHAR");
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
	}
}
