/*
 * Keeps one visible fragment per radio button inside a container view. The constructor shows index
 * 0 and then listens to the RadioGroup; each check change maps the checked button's child position
 * to a fragment index and calls showTab. Fragments are added the first time they are shown, then
 * only hidden and shown again, and are found by tag each time. So fragments and tags must be
 * parallel lists of equal length with distinct tags. An optional extra listener hears the index
 * after each switch.
 */
package com.brabevel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 底部标签切换：选中第几个按钮就显示第几个碎片，其余隐藏
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener{

	private FragmentActivity fragmentActivity;
	/**
	 * Parallel to tags: entry i is shown when radio child i is checked.
	 */
	private List<Fragment> fragments;
	private List<String> tags;
	/**
	 * Id of the container view the fragments are added into.
	 */
	private int fragmentContentId;
	private RadioGroup rgs;
	private OnRadGroupExtraCheckedChangedListener onRadGroupExtraCheckedChangedListener;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, List<String> tags,
			int fragmentContentId, RadioGroup rgs){
		this.fragmentActivity = fragmentActivity;
		this.fragments = fragments;
		this.tags = tags;
		this.fragmentContentId = fragmentContentId;
		this.rgs = rgs;
		// 默认显示第一个
		showTab(0);
		// Set after showTab(0), so the initial display goes straight through showTab and the extra
		// listener is not called for it.
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId){
		// Child position is the fragment index, and the loop stops at the shorter of the two
		// counts, so buttons beyond the fragment list are ignored. If no child has checkedId, for
		// example -1 when the group is cleared, nothing changes.
		for (int i = 0; i < rgs.getChildCount() && i < fragments.size(); i++){
			if (rgs.getChildAt(i).getId() == checkedId){
				showTab(i);
				if (onRadGroupExtraCheckedChangedListener != null){
					onRadGroupExtraCheckedChangedListener.OnRadGroupExtraCheckedChanged(radioGroup, checkedId, i);
				}
				break;
			}
		}
	}

	/**
	 * 显示第index个碎片（未添加时先添加），隐藏其余的
	 */
	private void showTab(int index){
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < fragments.size(); i++){
			// The lookup goes through the manager by tag rather than the list, so a fragment the
			// manager already holds under that tag is reused.
			Fragment fragment = fm.findFragmentByTag(tags.get(i));
			if (i == index){
				if (fragment == null){
					fragment = fragments.get(i);
					// Added only when the manager has nothing under this tag yet.
					ft.add(fragmentContentId, fragment, tags.get(i));
				}
				ft.show(fragment);
			}else if (fragment != null){
				// Fragments that were never added are skipped; hiding keeps their views and state
				// for the next show.
				ft.hide(fragment);
			}
		}
		ft.commit();
		// 立即执行，下次切换时按标签能找到已添加的碎片
		fm.executePendingTransactions();
	}

	/**
	 * Holds a single listener: a new call replaces the old one, and null turns the extra callback
	 * off.
	 */
	public void setOnRadGroupExtraCheckedChangedListener(OnRadGroupExtraCheckedChangedListener listener){
		this.onRadGroupExtraCheckedChangedListener = listener;
	}

	/**
	 * 切换标签后的额外回调
	 */
	public interface OnRadGroupExtraCheckedChangedListener{
		void OnRadGroupExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
