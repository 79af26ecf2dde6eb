/*
 * Creates the SQLite schema for ORMLite. On first creation it builds the project, cart and area
 * tables and fills the area table from a CSV file in assets. On a version change it drops all
 * three tables and recreates them, which empties the cart and project tables and reloads the
 * areas. Failures become RuntimeException, so a broken table or asset file makes opening the
 * database fail instead of leaving it half built.
 */
package com.brabevel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brabevel.dao.AreaDao;
import com.brabevel.dao.CartGoodsDao;
import com.brabevel.dao.ProjectDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

/**
 * 建表，并在建库时从assets/area.csv导入地区数据
 */
public class DBHelper extends OrmLiteSqliteOpenHelper{

	private static final String DATABASE_NAME = "brabevel.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which drops every table, cart included.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String AREA_FILE = "area.csv";

	private Context mContext;

	public DBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource){
		try{
			TableUtils.createTable(connectionSource, ProjectDao.class);
			TableUtils.createTable(connectionSource, CartGoodsDao.class);
			TableUtils.createTable(connectionSource, AreaDao.class);
			loadArea();
		}catch (SQLException e){
			throw new RuntimeException(e);
		}catch (IOException e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion){
		try{
			TableUtils.dropTable(connectionSource, ProjectDao.class, true);
			TableUtils.dropTable(connectionSource, CartGoodsDao.class, true);
			TableUtils.dropTable(connectionSource, AreaDao.class, true);
		}catch (SQLException e){
			throw new RuntimeException(e);
		}
		// Recreation reuses onCreate, so the area data is imported again after the drop.
		onCreate(database, connectionSource);
	}

	/**
	 * 每行：area_id,area_name,parent_id
	 */
	private void loadArea() throws SQLException, IOException{
		Dao<AreaDao, String> dao = getDao(AreaDao.class);
		// The asset is read as UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(AREA_FILE), "UTF-8"));
		try{
			String line;
			while ((line = reader.readLine()) != null){
				// The line is split on commas with no quoting: a name containing a comma yields
				// more than three parts and the line is skipped, and a blank line yields one part
				// and is skipped too.
				String[] parts = line.trim().split(",");
				if (parts.length != 3){
					continue;
				}
				AreaDao area = new AreaDao();
				area.setArea_id(parts[0]);
				area.setArea_name(parts[1]);
				area.setParent_id(parts[2]);
				// One insert per line; a repeated area_id breaks the primary key, throws and
				// aborts onCreate.
				dao.create(area);
			}
		}finally{
			// Closed in finally, so the asset stream is released even when an insert throws.
			reader.close();
		}
	}
}
