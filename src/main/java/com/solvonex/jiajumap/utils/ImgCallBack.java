/*
 * Receives a loaded bitmap together with the view it was loaded for; the bitmap may be null when
 * decoding failed.
 */
package com.solvonex.jiajumap.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {
	public void resultImgCall(ImageView imageView, Bitmap bitmap);
}
