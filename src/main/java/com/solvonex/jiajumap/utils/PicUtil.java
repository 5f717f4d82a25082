package com.solvonex.jiajumap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.IOException;

/**
 * Loads local pictures shrunk to a screen-friendly size.
 */
public class PicUtil {

	private static final int MAX_SIDE = 480;

	public PicUtil(Context context) {
	}

	/** Loads the picture at path off the main thread and hands it to callBack. */
	public void imgExcute(final ImageView imageView, final ImgCallBack callBack, final String path) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getSmallBitmap(path);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				callBack.resultImgCall(imageView, bitmap);
			}
		}.execute();
	}

	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The shrunk picture, turned upright as its EXIF orientation says. */
	public static Bitmap rotateBitmap(String path) {
		Bitmap bitmap = getSmallBitmap(path);
		int degree = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Makes the grid as tall as all its rows, for a grid inside a scroll view. Every position is
	 * asked for in order from 0, as NewSelectPicAdapter needs; each row's first item gives its
	 * height.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null) {
			return;
		}
		int columns = Math.max(gridView.getNumColumns(), 1);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, gridView);
			if (i % columns == 0) {
				item.measure(0, 0);
				height += item.getMeasuredHeight();
			}
		}
		gridView.getLayoutParams().height = height;
		gridView.requestLayout();
	}
}
