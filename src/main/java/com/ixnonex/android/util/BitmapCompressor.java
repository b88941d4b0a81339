/*
 * Decodes an image file in two passes: the first reads only the bounds, the second decodes at a
 * power-of-two sample size that keeps both sides at least the requested size.
 */
package com.ixnonex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按目标尺寸采样读图，避免大图占用过多内存
 */
public class BitmapCompressor {

	/**
	 * 以2的幂为采样率读入图片，使宽高都不小于目标尺寸的前提下尽量小
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: a 4000x3000 image requested at 1000x1000 passes at 2 (2000x1500) but fails at 4
		// because the height would be 750, so 2 is used.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
