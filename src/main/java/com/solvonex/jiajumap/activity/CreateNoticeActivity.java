/*
 * Shows the shop's notice text and lets the user edit it and post it back to the server. On start
 * the text field is read-only and a POST request fills it with the current notice. The title bar's
 * right button works as a two-state toggle. Its btn_tag_type tag holds "update" or "save", and
 * that tag decides whether the next click unlocks the field or sends the edited text. After a
 * successful save the field locks again and the tag goes back to "update". A TextWatcher cuts any
 * input beyond 100 characters.
 */
package com.solvonex.jiajumap.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.NewNotice;
import com.solvonex.jiajumap.utils.ImputMethodUtil;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.HashMap;

public class CreateNoticeActivity extends BaseActivity {

	private EditText noticeEdit;

	private Context mContext = this;

	private final int time = 1000;

	RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.new_notice;
		super.onCreate(savedInstanceState);
		addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// mQueue is created in initData; stopping it halts its dispatcher threads, so queued
		// requests are not processed once the activity is gone.
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_rigth_btn:
			btnOnClick(v);
			break;

		default:
			break;
		}
		// super.onClick still runs for every view, including the right button after btnOnClick has
		// handled it.
		super.onClick(v);
	}

	protected void initView() {
		super.initView();

		mTitleTv.setText("公告管理");

		noticeEdit = (EditText) findViewById(R.id.new_notice_edit);

		mRightBtn.setVisibility(View.VISIBLE);
		// These two tags are stored on the button under their own keys; nothing in this class
		// reads them back.
		mRightBtn.setTag(R.id.btn_tag_title, "确认返回");
		mRightBtn.setTag(R.id.btn_tag_content, "公告内容已修改，是否直接退出？");

		noticeEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = noticeEdit.getSelectionStart();
				selectionEnd = noticeEdit.getSelectionEnd();
				// Trims the text back to 100 characters around the cursor. Example: the cursor is
				// at 103 after pasting 3 characters into 100, so excess = 3 and end = 103, chars
				// 100..103 are deleted and the cursor goes to 100.
				if (temp.length() > 100) {
					int excess = temp.length() - 100;
					// If the cursor is closer to the start than the overflow (e.g. selectionEnd 2,
					// excess 3), there isn't enough text before it to delete, so the overflow is
					// cut from the tail instead.
					int end = selectionEnd < excess ? temp.length() : selectionEnd;
					s.delete(end - excess, end);
					int tempSelection = end - excess;
					// setText fires this watcher again, but the text is now exactly 100
					// characters, so the branch is skipped and no loop occurs.
					noticeEdit.setText(s);
					noticeEdit.setSelection(tempSelection);
				}
			}
		});

	}

	protected void initData() {
		super.initData();
		mQueue = Volley.newRequestQueue(getApplicationContext());

		// Order sets the initial read-only state: the tag becomes "update", focus is disabled,
		// then the notice is fetched.
		updateBtnContent(0);

		setEditTextFocusable(false);

		getData();

	}

	private void btnOnClick(View v) {
		// String.valueOf turns a missing tag into "null", which falls through to the save branch;
		// the tag is always set in initData first.
		if ("update".equals(String.valueOf(v.getTag(R.id.btn_tag_type)))) {
			updateBtnContent(1);
			setEditTextFocusable(true);
			ImputMethodUtil.show(noticeEdit);
		} else {
			update();
			ImputMethodUtil.hide(noticeEdit);
		}
	}

	/***
	 * 根据不同情况修改“编辑”按钮内容及相关属性
	 * 
	 * @param type
	 *            0：未进入编辑状态 1：已进入编辑状态
	 */
	private void updateBtnContent(int type) {
		// 0 means read-only with the next click editing, 1 means editing with the next click
		// saving; any other value leaves the button unchanged.
		switch (type) {
		case 0:
			mRightBtn.setText("修改");
			mRightBtn.setTag(R.id.btn_tag_type, "update");
			break;
		case 1:
			mRightBtn.setText("保存");
			mRightBtn.setTag(R.id.btn_tag_type, "save");
			break;
		default:
			break;
		}
	}

	/***
	 * 设置EditText非点击状态
	 * 
	 * @param flag
	 */
	private void setEditTextFocusable(boolean flag) {
		// Both flags are set so the field can't take focus by touch while read-only and can once
		// editing is enabled.
		noticeEdit.setFocusable(flag);
		noticeEdit.setFocusableInTouchMode(flag);
	}

	/**
	 * 获取公告内容
	 */
	private void getData() {
		// The dialog is indeterminate and not cancelable, so the screen stays blocked until one of
		// the two callbacks dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(mContext,
				"提示", "正在加载，请稍等...", true, false);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("shop_id", JApplication.storeID);
		map.put("own_uid", JApplication.UID);
		FastJsonRequest<NewNotice> request = new FastJsonRequest<NewNotice>(
				Request.Method.POST, "https://e.mapshop.example/city/shop/getnotice",
				NewNotice.class, map,

				new Response.Listener<NewNotice>() {
					@Override
					public void onResponse(NewNotice response) {
						progressDialog.dismiss();
						// A non-zero errno is ignored silently, and the field keeps whatever it
						// held before.
						if (response.getErrno() == 0) {
							noticeEdit.setText(response.getData().getNotice());

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						error.printStackTrace();
						Toast.makeText(getApplicationContext(),
								"公告加载失败！", Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(request);
	}

	/**
	 * 公告内容修改
	 */
	private void update() {
		// With empty text no request is sent and nothing is shown, so the screen stays in edit
		// mode.
		if (!TextUtils.isEmpty(noticeEdit.getText())) {
			final ProgressDialog progressDialog = ProgressDialog.show(mContext,
					"提示", "正在加载，请稍等...", true, false);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("shop_id", JApplication.storeID);
			map.put("own_uid", JApplication.UID);
			map.put("notice", noticeEdit.getText().toString());
			FastJsonRequest<NewNotice> request = new FastJsonRequest<NewNotice>(
					Request.Method.POST, "https://e.mapshop.example/city/shop/updatenotice",
					NewNotice.class, map,

					new Response.Listener<NewNotice>() {
						@Override
						public void onResponse(NewNotice response) {
							progressDialog.dismiss();
							// Only success locks the field and resets the button; on failure the
							// screen stays in edit mode so the user can retry.
							if (response.getErrno() == 0) {
								setEditTextFocusable(false);
								updateBtnContent(0);
							} else {
								Toast.makeText(getApplicationContext(),
										"公告更新失败！", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							progressDialog.dismiss();
							error.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"公告更新失败！", Toast.LENGTH_SHORT).show();
						}
					});
			mQueue.add(request);
		}
	}

}
