/*
 * Launches the app through startApp, waits until the home grid has projects and the menu phone
 * text is filled, then reads the tab labels and project names, prints them with the phone, and
 * checks the projects and phone against fixed values.
 */
package com.brabevel;

import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevel.activity.MainActivity;
import com.brabevel.dao.ProjectDao;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The start command (mvn -q test -Dtest=Start): launches the app against the shop-server
 * stand-in and prints what the home screen shows.
 */
public class Start extends AppTestBase {

	@Test
	public void homeScreenShowsTheServersProjects() {
		final MainActivity main = startApp();
		final GridView grid = (GridView) main.findViewById(R.id.gv_home_project);
		final TextView phone = (TextView) main.findViewById(R.id.tv_item_menu_phone);
		// Both conditions are polled together, so neither check runs before the grid and the phone
		// text are both loaded.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() > 0 && phone.getText().length() > 0;
			}
		});
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_main_button);
		List<String> tabNames = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabNames.add(((RadioButton) tabs.getChildAt(i)).getText().toString());
		}
		List<String> projects = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item must be a ProjectDao; any other type fails this cast.
			projects.add(((ProjectDao) grid.getAdapter().getItem(i)).getName());
		}
		System.out.println("Tabs: " + tabNames);
		System.out.println("Projects: " + projects);
		System.out.println("Menu phone: " + phone.getText());

		// Comparing the list's text also checks the order and count of the projects.
		assertEquals("[洗衣, 洗鞋, 奢侈品, 家纺]", projects.toString());
		assertEquals("4008001234", phone.getText().toString());
	}
}
