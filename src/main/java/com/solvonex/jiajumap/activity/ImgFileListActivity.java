package com.solvonex.jiajumap.activity;

import android.os.Bundle;

import com.solvonex.jiajumap.R;

public class ImgFileListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.imgfilelist;
		super.onCreate(savedInstanceState);
	}
}
