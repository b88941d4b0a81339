/*
 * Process-wide mutable statics: a shared Activity list and num, which starts at 9.
 */
package com.ixnonex.android.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	public static List<Activity> activityList =  new ArrayList<Activity>();
	public static int num=9;
}
