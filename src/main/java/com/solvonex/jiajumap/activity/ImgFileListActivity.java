/*
 * Lets the user pick local pictures. initData walks the whole external storage tree once and
 * collects the paths of .jpg, .jpeg and .png files into mFiles. The adapter shows one row per path
 * with its file name, a "已选" mark when the path is selected, and a thumbnail loaded off the main
 * thread. Tapping a row toggles its path in mSelected, and the title's right button returns
 * mSelected as the "files" string list with RESULT_OK. Both lists are shared by the click handlers
 * and the adapter, which rereads them on each notifyDataSetChanged.
 */
package com.solvonex.jiajumap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.utils.ImgCallBack;
import com.solvonex.jiajumap.utils.PicUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择本地图片：列出外部存储上的图片文件，可多选，点“确定”后以字符串列表 files 返回
 */
public class ImgFileListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private List<String> mFiles = new ArrayList<String>();
	/**
	 * Paths in tap order; a path is here at most once, because onItemClick adds it only when
	 * removing it failed.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	private ImgFileAdapter mAdapter;
	private PicUtil mPicUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.imgfilelist;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		mListView = (ListView) findViewById(R.id.listView1);
	}

	@Override
	protected void initData() {
		super.initData();
		mTitleTv.setText("选择图片");
		mRightBtn.setText("确定");
		mRightBtn.setVisibility(View.VISIBLE);
		mPicUtil = new PicUtil(this);
		// The scan runs synchronously before the adapter is set, so the list opens with every file
		// already found.
		findImages(Environment.getExternalStorageDirectory());
		mAdapter = new ImgFileAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Depth-first: each folder's files come in the order listFiles gives, and a subfolder's files
	 * come where that subfolder is met. Names starting with a dot are skipped, so hidden files and
	 * whole hidden folders are left out. The extension test ignores case because the name is
	 * lowercased first; for example "IMG_1.JPG" matches.
	 */
	private void findImages(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be read, which then adds nothing.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.ENGLISH);
			if (name.startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				findImages(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				mFiles.add(file.getPath());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String file = mFiles.get(position);
		// remove returns true only when the path was selected, so one tap selects a row and the
		// next tap clears it.
		if (!mSelected.remove(file)) {
			mSelected.add(file);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_rigth_btn:
			Intent data = new Intent();
			// An empty list is returned when nothing was picked.
			data.putStringArrayListExtra("files", mSelected);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
		super.onClick(v);
	}

	class ImgFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImgFileListActivity.this).inflate(
						R.layout.imgfileadapter, null);
			}
			final String path = mFiles.get(position);
			ImageView photo = (ImageView) convertView.findViewById(R.id.filephoto_imgview);
			((TextView) convertView.findViewById(R.id.filename_textview)).setText(new File(path)
					.getName());
			((TextView) convertView.findViewById(R.id.filecount_textview)).setText(mSelected
					.contains(path) ? "已选" : "");
			// Clears the recycled row's old picture and tags the view with this path, so that the
			// callback can tell whether the row still shows this path.
			photo.setImageBitmap(null);
			photo.setTag(path);
			mPicUtil.imgExcute(photo, new ImgCallBack() {
				@Override
				public void resultImgCall(ImageView imageView, Bitmap bitmap) {
					// 行被复用后不再显示旧图片
					if (path.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}, path);
			return convertView;
		}
	}
}
