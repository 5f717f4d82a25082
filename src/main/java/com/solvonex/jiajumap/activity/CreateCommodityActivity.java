/*
 * Lets a shop add a commodity, or edit one passed under CommodityManagerActivity.COMMODITY_FLAG,
 * and posts the form to the server. The commodity is read in onCreate before the base onCreate is
 * called, so it is already set when initView picks the title and initData fills the fields. Stored
 * photos are shown read-only in a grid. A successful save broadcasts
 * COMMODITY_MANAGER_BROADCAST_RECEIVER_ACTION and closes the screen.
 */
package com.solvonex.jiajumap.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.adapter.NewSelectPicAdapter;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.CommodityEntity;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.jiajumap.entity.ImageInfo;
import com.solvonex.jiajumap.view.MyGridView;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品添加/编辑界面。没有 commodity_info 时添加新商品，有则编辑该商品
 */
public class CreateCommodityActivity extends BaseActivity {

	private Context mContext = this;

	private EditText nameEdit;
	private EditText priceEdit;
	private EditText categoryEdit;
	private EditText materialEdit;
	private EditText styleEdit;
	private EditText commentEdit;
	private MyGridView picGridView;

	/**
	 * The commodity being edited, or null when adding. It decides the title, the prefilled fields
	 * and whether an id is sent.
	 */
	private CommodityInfo mCommodity;

	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.new_create_commodity;
		mCommodity = (CommodityInfo) getIntent().getSerializableExtra(CommodityManagerActivity.COMMODITY_FLAG);
		super.onCreate(savedInstanceState);
		addActivity(this);
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_rigth_btn:
			save();
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleTv.setText(mCommodity == null ? "添加商品" : "编辑商品");

		nameEdit = (EditText) findViewById(R.id.new_commodity_name_edit);
		priceEdit = (EditText) findViewById(R.id.new_commodity_prices_edit);
		categoryEdit = (EditText) findViewById(R.id.new_commodity_category_edit);
		materialEdit = (EditText) findViewById(R.id.new_commodity_material_edit);
		styleEdit = (EditText) findViewById(R.id.new_commodity_style_edit);
		commentEdit = (EditText) findViewById(R.id.new_commodity_comment_edit);
		picGridView = (MyGridView) findViewById(R.id.select_pic_gv);

		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText(R.string.new_commodity_save_btn);
	}

	@Override
	protected void initData() {
		super.initData();
		mQueue = Volley.newRequestQueue(getApplicationContext());

		// 图片只做展示，最后一项是不可见的添加位
		List<String> bigUrlList = new ArrayList<String>();
		// The two lists are parallel: index i holds the big and thumbnail URLs of the same photo.
		List<String> thumbUrlList = new ArrayList<String>();
		if (mCommodity != null) {
			nameEdit.setText(mCommodity.name);
			priceEdit.setText(mCommodity.price);
			categoryEdit.setText(mCommodity.category);
			materialEdit.setText(mCommodity.material);
			styleEdit.setText(mCommodity.style);
			commentEdit.setText(mCommodity.comment);
			if (mCommodity.photo_data != null) {
				for (ImageInfo ii : mCommodity.photo_data) {
					bigUrlList.add(ii.big_url);
					thumbUrlList.add(ii.thumb_url);
				}
			}
		}
		bigUrlList.add("");
		thumbUrlList.add("");
		NewSelectPicAdapter picAdapter = new NewSelectPicAdapter(mContext, bigUrlList, thumbUrlList, null,
				picGridView, false);
		picAdapter.setEditable(false);
		picGridView.setAdapter(picAdapter);
	}

	/**
	 * 保存商品，成功后通知商品管理界面刷新列表
	 */
	private void save() {
		// Only the name is required. It is checked and sent trimmed, while the other fields go as
		// typed, empty ones included.
		if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
			Toast.makeText(mContext, R.string.new_commodity_name_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is indeterminate and cannot be cancelled, so the user waits until one of the
		// callbacks dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(mContext, "提示", "正在保存，请稍等...", true, false);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("shop_id", JApplication.storeID);
		if (mCommodity != null) {
			map.put("id", mCommodity.id);
		}
		map.put("name", nameEdit.getText().toString().trim());
		map.put("price", priceEdit.getText().toString());
		map.put("category", categoryEdit.getText().toString());
		map.put("material", materialEdit.getText().toString());
		map.put("style", styleEdit.getText().toString());
		map.put("comment", commentEdit.getText().toString());
		FastJsonRequest<CommodityEntity> request = new FastJsonRequest<CommodityEntity>(Request.Method.POST,
				"http://api.example/city/item/save", CommodityEntity.class, map,
				new Response.Listener<CommodityEntity>() {

					@Override
					public void onResponse(CommodityEntity response) {
						progressDialog.dismiss();
						// errno 0 means success; any other value keeps the screen open and shows
						// errmsg.
						if (response.getErrno() == 0) {
							Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
							sendBroadcast(new Intent(CommodityManagerActivity.COMMODITY_MANAGER_BROADCAST_RECEIVER_ACTION));
							finish();
						} else {
							Toast.makeText(mContext, response.getErrmsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The error path only dismisses the dialog and prints the trace. No
						// message is shown and the form stays open.
						progressDialog.dismiss();
						error.printStackTrace();
					}
				});
		mQueue.add(request);
	}
}
