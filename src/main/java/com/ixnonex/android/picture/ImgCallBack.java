/*
 * Callback that hands a loaded Bitmap back with the ImageView it belongs to.
 */
package com.ixnonex.android.picture;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {
	   public void resultImgCall(ImageView iv,Bitmap bm);
}
