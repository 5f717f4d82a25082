package com.solvonex.jiajumap.activity;

import android.os.Bundle;

import com.solvonex.jiajumap.R;

public class ActiveEditActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.activity_create_active;
		super.onCreate(savedInstanceState);
	}
}
