package com.ixnonex.android.function;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * FollowsAdapter 的行控件缓存（doctor_items）。
 */
class ViewHolder {
	TextView doctorID;
	ImageView headUrl;
	TextView cn_word;
	TextView en_word;
	TextView speaker;
}
