package com.solvonex.jiajumap.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads pictures over http off the main thread and keeps them in a memory cache.
 */
public class ImageDownloader {

	private static ImageDownloader instance;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public static synchronized ImageDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/**
	 * Shows the picture of url in imageView. Returns it when it is cached; otherwise returns null
	 * and shows it once it has arrived, unless the view was given another url meanwhile.
	 */
	public Bitmap download(final String url, final ImageView imageView) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		Bitmap bitmap = mCache.get(url);
		imageView.setTag(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return bitmap;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Logger.w("ImageDownloader", url + ": " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					mCache.put(url, result);
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(result);
					}
				}
			}
		}.execute();
		return null;
	}
}
