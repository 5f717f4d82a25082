/*
 * Shows full-size pictures in a Gallery. initData copies the non-empty entries of
 * JApplication.pictrueList into mUrls and selects JApplication.pictrueSelectIdx, so both must be
 * set before this activity starts. Each item is a new full-size ImageView. Strings starting with
 * "http" are fetched through the shared ImageDownloader, and any other string is decoded as a
 * local path by PicUtil.
 */
package com.solvonex.jiajumap.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.utils.ImageDownloader;
import com.solvonex.jiajumap.utils.ImgCallBack;
import com.solvonex.jiajumap.utils.PicUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览：显示 JApplication.pictrueList 中的图片，从 pictrueSelectIdx 开始
 */
public class PictureViewActivity extends BaseActivity {

	private Gallery mGallery;
	private List<String> mUrls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.picture_view_activity;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		mGallery = (Gallery) findViewById(R.id.pic_gallery);
	}

	@Override
	protected void initData() {
		super.initData();
		// 列表末尾的 "" 是添加图片的占位项，不显示
		for (String url : JApplication.pictrueList) {
			if (!TextUtils.isEmpty(url)) {
				mUrls.add(url);
			}
		}
		mGallery.setAdapter(new PictureAdapter());
		// The index counts positions in pictrueList but is applied to mUrls; the two agree only
		// while the skipped empty entries come after it, as they do for the trailing placeholder.
		mGallery.setSelection(JApplication.pictrueSelectIdx);
	}

	class PictureAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return mUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call builds a fresh view.
			ImageView imageView = new ImageView(PictureViewActivity.this);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String url = mUrls.get(position);
			// Addresses starting with "https" also match this prefix.
			if (url.startsWith("http")) {
				ImageDownloader.getInstance(PictureViewActivity.this).download(url, imageView);
			} else {
				// A new PicUtil is made per item, and its callback sets the bitmap with no check
				// of which picture the view now shows.
				new PicUtil(PictureViewActivity.this).imgExcute(imageView, new ImgCallBack() {
					@Override
					public void resultImgCall(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				}, url);
			}
			return imageView;
		}
	}
}
