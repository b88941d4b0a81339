package com.ixnonex.android.function;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * FansAdapter 的行控件缓存（doctor_items）。
 */
class ViewHolder2 {
	TextView doctorID;
	ImageView head;
	TextView name;
	TextView counts;
	TextView unfollow;
}
