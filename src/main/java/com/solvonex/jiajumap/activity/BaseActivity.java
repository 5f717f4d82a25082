/*
 * Base for the app's screens. A subclass sets mViewId before calling super.onCreate, which
 * inflates that layout and then calls initView and initData in that order. initView binds the
 * shared title-bar views by id and tolerates layouts that lack them. Both the title back button
 * and the hardware back key go through onBack, which asks for confirmation when the right button
 * is tagged "save". Resume and pause are reported to MobclickAgent, and addActivity registers a
 * screen with the app's own ActivityManager.
 */
package com.solvonex.jiajumap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.utils.ActivityManager;

/**
 * 类名：BaseActivity.java 描述：活动窗体基类,扩展一些常用的方法和属性
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	protected TextView mTitleTv;
	protected Button mBackBtn;
	protected Button mRightBtn;
	protected Button mRightBtn1;
	/**
	 * Layout resource id that subclasses must assign before super.onCreate.
	 */
	protected int mViewId;
	public static final String SAVE_FLAG = "save_flag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating comes first, so the findViewById calls in initView have views to find.
		setContentView(mViewId);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back button is handled here; subclasses override onClick for their other
		// buttons.
		case R.id.back_btn:
			onBack();
			break;
		default:
			break;
		}
	}

	public void onBack() {
		// 增加编辑状态下的退出判断
		if (mRightBtn != null && "save".equals(mRightBtn.getTag(R.id.btn_tag_type))){
			// 弹出确认是否保存的对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(String.valueOf(mRightBtn.getTag(R.id.btn_tag_title))).setMessage(String.valueOf(mRightBtn.getTag(R.id.btn_tag_content)));
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Confirming leaves without saving, while the negative button only
							// closes the dialog.
							finish();
						}
					});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			AlertDialog ad = builder.create();
			ad.show();
		} else {
			finish();
		}
	}

	protected void initView() {
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mRightBtn = (Button) findViewById(R.id.title_rigth_btn);
		mRightBtn1 = (Button) findViewById(R.id.title_rigth_btn1);
		mTitleTv = (TextView) findViewById(R.id.title_tv);
		// Each title-bar view is optional, so missing ones are skipped rather than failing.
		if (mBackBtn != null)
			mBackBtn.setOnClickListener(this);
		if (mRightBtn != null)
			mRightBtn.setOnClickListener(this);
		if (mRightBtn1 != null)
			mRightBtn1.setOnClickListener(this);
	}

	protected void initData() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hardware back uses the same path as the title back button, and the key is not passed
			// on.
			onBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void addActivity(Activity activity) {
		// Uses the app's ActivityManager utility, not android.app.ActivityManager.
		ActivityManager.getInstance().addActivity(activity);
	}

}
