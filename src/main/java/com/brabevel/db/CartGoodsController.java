/*
 * Keeps the local cart table for the user whose uid is stored in SharedPreUtils, filtering every
 * query and delete by that uid. The add, subtract and select methods first find the row by uid
 * plus goods_id through queryByGoodsID, then update it. Each public method catches database errors
 * and an uninitialised DBController, prints them, and returns false or an empty list. The uid is
 * read on every call, so a change to the stored uid changes which cart is seen.
 */
package com.brabevel.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.util.SharedPreUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物篮数据库操作，都只针对当前登录用户(uid)
 */
public class CartGoodsController{

	private static Dao<CartGoodsDao, Integer> getDao() throws SQLException, DBNotInitializeException{
		return DBController.getDB().getDao(CartGoodsDao.class);
	}

	private static String getUid(){
		// Read fresh each time rather than cached in this class.
		return SharedPreUtils.getString("uid");
	}

	/**
	 * 当前用户购物篮中的某件商品，没有时返回null
	 */
	private static CartGoodsDao queryByGoodsID(String goods_id) throws SQLException, DBNotInitializeException{
		QueryBuilder<CartGoodsDao, Integer> queryBuilder = getDao().queryBuilder();
		queryBuilder.where().eq("uid", new SelectArg(getUid())).and().eq("goods_id", new SelectArg(goods_id));
		// queryForFirst gives null when no row matches; if several rows matched, only the first is
		// used.
		return getDao().queryForFirst(queryBuilder.prepare());
	}

	/**
	 * 当前用户的购物篮
	 */
	public static ArrayList<CartGoodsDao> queryByMyGoods(){
		try{
			QueryBuilder<CartGoodsDao, Integer> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("uid", new SelectArg(getUid()));
			queryBuilder.orderBy("id", true);
			List<CartGoodsDao> resultList = getDao().query(queryBuilder.prepare());
			if (resultList != null){
				return new ArrayList<CartGoodsDao>(resultList);
			}
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return new ArrayList<CartGoodsDao>();
	}

	/**
	 * 购物篮中没有该商品时新增，已有时数量加一
	 */
	public static boolean addOrUpdate(CartGoodsDao dto){
		try{
			// When the row exists, the dto's own number is ignored: a stored number of 2 becomes 3
			// whatever dto.getNumber() holds.
			CartGoodsDao stored = queryByGoodsID(dto.getGoods_id());
			if (stored == null){
				// The uid is stamped only on new rows, and the dto itself is inserted, receiving
				// its generated id from create.
				dto.setUid(getUid());
				getDao().create(dto);
			}else{
				stored.setNumber(stored.getNumber() + 1);
				getDao().update(stored);
			}
			return true;
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 数量减一
	 */
	public static boolean subtract(String goods_id){
		try{
			CartGoodsDao stored = queryByGoodsID(goods_id);
			if (stored != null){
				// There is no lower bound: a row at 1 becomes 0 and stays in the table, since rows
				// are removed only by the delete methods.
				stored.setNumber(stored.getNumber() - 1);
				getDao().update(stored);
				return true;
			}
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		// false both when the goods is not in the cart and on a database error.
		return false;
	}

	/**
	 * 改变选中状态
	 */
	public static boolean changeState(String goods_id, boolean selected){
		try{
			CartGoodsDao stored = queryByGoodsID(goods_id);
			if (stored != null){
				stored.setSelected(selected);
				getDao().update(stored);
				return true;
			}
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return false;
	}

	public static boolean deleteByGoodsID(String goods_id){
		try{
			DeleteBuilder<CartGoodsDao, Integer> deleteBuilder = getDao().deleteBuilder();
			deleteBuilder.where().eq("uid", new SelectArg(getUid())).and().eq("goods_id", new SelectArg(goods_id));
			// The deleted count is not checked, so the result is true even when no row matched.
			deleteBuilder.delete();
			return true;
		}catch (SQLException e){
			e.printStackTrace();
		}catch (DBNotInitializeException e){
			e.printStackTrace();
		}
		return false;
	}

	public static boolean deleteList(ArrayList<CartGoodsDao> list){
		boolean result = true;
		for (CartGoodsDao goodsDao : list){
			// &= keeps the loop going after a failure, so every item is tried and the result is
			// false if any delete failed.
			result &= deleteByGoodsID(goodsDao.getGoods_id());
		}
		return result;
	}
}
