/*
 * Groups image items under a bucket name, with count set separately from the list.
 */
package com.ixnonex.android.util;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
