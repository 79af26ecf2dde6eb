/*
 * Feeds a grid from a list of ProjectDao, where each cell shows the project's image and its name.
 * The image comes from a server path built from getImgUrl. Tapping a cell opens PlaceOrderActivity
 * with the project's id and name as the "id" and "name" extras. Cell views are recycled, and a
 * ViewHolder kept in each view's tag avoids repeated findViewById calls.
 */
package com.brabevel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.activity.PlaceOrderActivity;
import com.brabevel.dao.ProjectDao;
import com.brabevel.util.ImageLoaderUtil;

import java.util.ArrayList;

/**
 * 首页项目网格
 */
public class ProjectGrideViewAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<ProjectDao> projectList;

	public ProjectGrideViewAdapter(Context context, ArrayList<ProjectDao> projectList){
		this.mContext = context;
		this.projectList = projectList;
	}

	@Override
	public int getCount(){
		return projectList.size();
	}

	@Override
	public ProjectDao getItem(int position){
		return projectList.get(position);
	}

	@Override
	public long getItemId(int position){
		// The position doubles as the id, so ids are not stable when the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder viewHolder;
		// A new view and holder are built only when there is no recycled view to reuse.
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_project, null);
			viewHolder = new ViewHolder();
			viewHolder.ivProject = (ImageView) convertView.findViewById(R.id.iv_item_project);
			viewHolder.tvProject = (TextView) convertView.findViewById(R.id.tv_item_project);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// final so the click listener below can capture this row's project.
		final ProjectDao projectDao = getItem(position);
		// The relative image path is appended to a fixed server base. 0 means no placeholder while
		// loading, for an empty address or on failure.
		ImageLoaderUtil.DisplayImage("http://www.app-server.example/" + projectDao.getImgUrl(), viewHolder.ivProject, 0);
		viewHolder.tvProject.setText(projectDao.getName());
		// 点击进入下订单
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				Intent intent = new Intent(mContext, PlaceOrderActivity.class);
				intent.putExtra("id", projectDao.getProjectId());
				intent.putExtra("name", projectDao.getName());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder{
		ImageView ivProject;
		TextView tvProject;
	}
}
