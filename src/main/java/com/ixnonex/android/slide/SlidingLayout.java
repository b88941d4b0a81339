package com.ixnonex.android.slide;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 可向右滑动关闭的页面容器：手指水平向右拖动时内容跟着右移，松手时超过宽度的三分之一就滑出并关闭所在的
 * Activity（与返回键相同），否则弹回原位。竖直方向的滑动照常交给里面的列表。
 */
public class SlidingLayout extends FrameLayout {

	private static final int ANIMATION_MS = 200;

	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mSliding = false;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSliding = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startSlidingIfHorizontal(ev);
			break;
		}
		return mSliding;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			startSlidingIfHorizontal(ev);
			if (mSliding) {
				setContentOffset(Math.max(0, ev.getX() - mDownX));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSliding) {
				mSliding = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& ev.getX() - mDownX > getWidth() / 3) {
					slideOutAndClose();
				} else {
					slideBack();
				}
			}
			return true;
		}
		return false;
	}

	/** 水平向右、且明显大于竖直方向的拖动才算滑动 */
	private void startSlidingIfHorizontal(MotionEvent ev) {
		if (mSliding) {
			return;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (dx > mTouchSlop && dx > 2 * Math.abs(dy)) {
			mSliding = true;
			mDownX = ev.getX();
		}
	}

	private void setContentOffset(float offset) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(offset);
		}
	}

	private void slideBack() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).animate().translationX(0).setDuration(ANIMATION_MS);
		}
	}

	private void slideOutAndClose() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.animate().translationX(getWidth()).setDuration(ANIMATION_MS);
		}
		postDelayed(new Runnable() {
			public void run() {
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		}, ANIMATION_MS);
	}
}
