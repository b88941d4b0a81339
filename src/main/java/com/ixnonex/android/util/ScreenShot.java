/*
 * Renders the activity's decor view into a new bitmap that the caller owns.
 */
package com.ixnonex.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 截屏：把当前窗口（decor view）画进一张新的位图。
 */
public class ScreenShot {

	/**
	 * Draws the activity's whole window into a new ARGB bitmap of the window's size; before the
	 * window is laid out the display size is used instead.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		int width = view.getWidth();
		int height = view.getHeight();
		// createBitmap rejects zero sizes, so the display-size fallback is also held to at least
		// 1.
		if (width <= 0 || height <= 0) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			width = Math.max(1, dm.widthPixels);
			height = Math.max(1, dm.heightPixels);
		}
		// ARGB_8888 takes 4 bytes per pixel, so for example 1080x1920 needs about 8.3 MB.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
