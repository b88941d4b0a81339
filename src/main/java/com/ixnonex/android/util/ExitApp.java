/*
 * A process-wide singleton whose list collects activities that register themselves in onCreate;
 * getInstance is synchronized so two threads calling it for the first time still create only one
 * instance.
 */
package com.ixnonex.android.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 打开的界面的登记表
 */
public class ExitApp {
	private static ExitApp instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static synchronized ExitApp getInstance() {
		if (instance == null) {
			instance = new ExitApp();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
