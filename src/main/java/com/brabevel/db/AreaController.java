/*
 * Reads the area table through the shared DBHelper, either looking up one row by id or listing a
 * parent's children ordered by id. Database errors and an uninitialised DBController are printed
 * and turned into null or an empty list, so callers never receive an exception.
 */
package com.brabevel.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.brabevel.dao.AreaDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AreaController{

	/**
	 * Fetched from DBController on every call; throws DBNotInitializeException if init has not
	 * run.
	 */
	private static Dao<AreaDao, String> getDao() throws SQLException, DBNotInitializeException{
		return DBController.getDB().getDao(AreaDao.class);
	}

	/**
	 * 按地区编号查询，没有时返回null
	 */
	public static AreaDao queryByAreaId(String areaId){
		// Returns before touching the database, so a missing id is never queried.
		if (areaId == null){
			return null;
		}
		try{
			return getDao().queryForId(areaId);
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询下级地区，省份的上级编号为"0"
	 */
	public static ArrayList<AreaDao> queryByParentId(String parentId){
		try{
			QueryBuilder<AreaDao, String> queryBuilder = getDao().queryBuilder();
			// SelectArg passes the value as a bound parameter instead of joining it into the SQL
			// text.
			queryBuilder.where().eq("parent_id", new SelectArg(parentId));
			// area_id is a string column, so the order is textual: "110" sorts before "12".
			queryBuilder.orderBy("area_id", true);
			List<AreaDao> resultList = getDao().query(queryBuilder.prepare());
			if (resultList != null){
				return new ArrayList<AreaDao>(resultList);
			}
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		// An empty list, never null, when the query fails or the database is not ready.
		return new ArrayList<AreaDao>();
	}
}
