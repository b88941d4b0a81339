package com.ixnonex.android.function;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * FollowsAdapter 的行控件缓存（doctor_items）。
 */
class ViewHolder {
	TextView doctorID;
	ImageView head;
	TextView name;
	TextView counts;
	TextView unfollow;
}
