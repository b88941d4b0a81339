/*
 * A mutable record for one picture; ImgFileListActivity fills imageId and imagePath and toggles
 * isSelected.
 */
package com.ixnonex.android.util;

/**
 * 相册中的一张图片（ImageBucket.imageList的元素，图片选择页的一格）。
 */
public class ImageItem {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
