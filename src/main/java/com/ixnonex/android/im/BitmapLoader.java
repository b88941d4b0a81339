package com.ixnonex.android.im;

import android.graphics.Bitmap;

import com.ixnonex.android.util.BitmapCompressor;

/**
 * 从文件读取限定尺寸的Bitmap（头像预览用）
 */
public class BitmapLoader {

	/**
	 * @return 不超过maxWidth×maxHeight采样读入的图片，文件不可读时为null
	 */
	public static Bitmap getBitmapFromFile(String path, int maxWidth, int maxHeight) {
		return BitmapCompressor.decodeSampledBitmapFromFile(path, maxWidth, maxHeight);
	}
}
