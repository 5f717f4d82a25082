package com.solvonex.jiajumap.activity;

import android.os.Bundle;

import com.solvonex.jiajumap.R;

public class PositionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.poiaroundsearch_activity;
		super.onCreate(savedInstanceState);
	}
}
