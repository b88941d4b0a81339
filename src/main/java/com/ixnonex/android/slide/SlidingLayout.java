/*
 * A FrameLayout with no behaviour of its own, built only through the two-argument constructor that
 * layout inflation uses.
 */
package com.ixnonex.android.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 关注列表页面的容器（followers布局的根）；调用方只按id取到它，没有调用它的方法。
 */
public class SlidingLayout extends FrameLayout {

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
