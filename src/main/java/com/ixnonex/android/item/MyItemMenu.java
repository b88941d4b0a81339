/*
 * Bundles a text tag, an icon resource id and an activity name into one value with public fields.
 */
package com.ixnonex.android.item;

public class MyItemMenu {
	public String tag;
	public int iconRes;
	public String activityName;
	public MyItemMenu(String tag, int iconRes,String activityName) {
		this.tag = tag;
		this.iconRes = iconRes;
		this.activityName = activityName;
	}

}
