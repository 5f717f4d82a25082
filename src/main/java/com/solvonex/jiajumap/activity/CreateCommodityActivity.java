package com.solvonex.jiajumap.activity;

import android.os.Bundle;

import com.solvonex.jiajumap.R;

public class CreateCommodityActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.new_create_commodity;
		super.onCreate(savedInstanceState);
	}
}
