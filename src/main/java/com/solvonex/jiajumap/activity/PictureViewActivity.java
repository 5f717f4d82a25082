package com.solvonex.jiajumap.activity;

import android.os.Bundle;

import com.solvonex.jiajumap.R;

public class PictureViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.picture_view_activity;
		super.onCreate(savedInstanceState);
	}
}
