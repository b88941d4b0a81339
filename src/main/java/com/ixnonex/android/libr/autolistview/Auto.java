package com.ixnonex.android.libr.autolistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只有加载更多（滚动到底部或点击底部）的ListView，没有下拉头，数据行从位置0开始。
 * 用法与AutoListView相同：setOnLoadListener、onLoadComplete、setResultSize(收到的行数 - 应收的行数)。
 */
public class Auto extends AutoListView {

	public Auto(Context context) {
		super(context, null, false);
	}

	public Auto(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}
}
