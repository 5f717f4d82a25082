/*
 * Lets the signed-in user pick which store they manage, and links to the other management screens.
 * initData queues two POST requests on a Volley queue: one fills storeInfoList and the name list
 * behind the picker adapter, the other stores activity types in JApplication. Choosing a store,
 * either the first one on load or one from the single-choice dialog, copies its id, name and
 * address into JApplication static fields through cacheStoreInfo. storeInfoList and storeArrayList
 * are filled in the same order, so a dialog position maps to the matching StoreInfo. The queue is
 * stopped in onDestroy.
 */
package com.solvonex.jiajumap.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveTypeListEntity;
import com.solvonex.jiajumap.entity.StoreInfo;
import com.solvonex.jiajumap.entity.StoreListEntity;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.utils.UtilTools;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreSelectActivity extends BaseActivity {

	Context mContext = this;

	private TextView storeSlecetTv;
	ArrayAdapter<String> listAdapter;
	private ImageView downArrowsIv;

	private RequestQueue mQueue;

	private List<String> storeArrayList = new ArrayList<String>();

	protected List<StoreInfo> storeInfoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.activity_main;
		super.onCreate(savedInstanceState);

		// Only storeInfoList is restored here; storeArrayList starts empty on every new instance.
		if (savedInstanceState != null) {
			storeInfoList = (List<StoreInfo>) savedInstanceState
					.getSerializable(SAVE_FLAG);
		}

		addActivity(this);
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// storeInfoList is null until the first successful store response, and in that case null
		// is what gets saved.
		outState.putSerializable(SAVE_FLAG, (Serializable) storeInfoList);

	}

	@Override
	protected void initView() {
		super.initView();

		storeSlecetTv = (TextView) findViewById(R.id.main_shop_select_tv);
		downArrowsIv = (ImageView) findViewById(R.id.main_down_arrows_iv);
		
		Button exitBtn  = (Button) findViewById(R.id.main_exit_tv);
		exitBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The adapter wraps storeArrayList itself, so names appended later show up once
		// notifyDataSetChanged is called.
		listAdapter = new ArrayAdapter<String>(this,
				R.layout.list_item_single_choice, storeArrayList);

	}

	/**
	 * Publishes the chosen store to application-wide static fields that other screens read;
	 * ActiveManagerAdapter, for example, shows storeAddress on every row. A null or empty address
	 * is replaced with placeholder text, and that replacement also modifies the passed StoreInfo.
	 */
	protected void cacheStoreInfo(StoreInfo storeInfo) {
		JApplication.storeID = storeInfo.id;
		JApplication.storeName = storeInfo.name;
		
		if(storeInfo.address == null || storeInfo.address.length()==0){
			storeInfo.address = "暂无详细地址";
		}
		JApplication.storeAddress = storeInfo.address;
		
	}

	@Override
	protected void initData() {
		super.initData();

		// The queue created here is the one stopped in onDestroy.
		mQueue = Volley.newRequestQueue(mContext);

		FastJsonRequest<StoreListEntity> fastJson = new FastJsonRequest<StoreListEntity>(
				Method.POST, "http://e.homeshop.example/api/shop/my", StoreListEntity.class,
				new HashMap<String, String>(),
				new Response.Listener<StoreListEntity>() {

					@Override
					public void onResponse(StoreListEntity storeList) {

						// Status "1" means success. Any other status only shows a toast and leaves
						// both lists untouched.
						if ("1".equals(storeList.getStatus())) {

							storeInfoList = storeList.data;

							int count = storeInfoList.size();

							// Names are appended in server order, so storeArrayList index i names
							// storeInfoList.get(i).
							for (int i = 0; i < count; i++) {
								StoreInfo storeInfo = storeInfoList.get(i);

								Logger.d(mContext, storeInfo.name);
								storeArrayList.add(storeInfo.name);
							}
							// With exactly one store the arrow is hidden because there is nothing
							// to choose. With zero stores, nothing is cached and the label keeps
							// its previous text.
							if (count == 1) {
								downArrowsIv.setVisibility(View.GONE);
							}
							if (count > 0) {
								storeSlecetTv.setText(storeArrayList.get(0));
								cacheStoreInfo(storeInfoList.get(0));
							}
							listAdapter.notifyDataSetChanged();

						} else {
							Toast.makeText(mContext, "请求数据失败",
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Network and parse failures are only logged; the user sees nothing.
						Logger.d(mContext, error.getMessage());
					}

				});
		FastJsonRequest<ActiveTypeListEntity> fastJson1 = new FastJsonRequest<ActiveTypeListEntity>(
				Method.POST, "http://e.homeshop.example/api/activity/types",
				ActiveTypeListEntity.class, new HashMap<String, String>(),
				new Response.Listener<ActiveTypeListEntity>() {

					@Override
					public void onResponse(ActiveTypeListEntity typeList) {

						if ("1".equals(typeList.getStatus())) {

							// ActiveManagerAdapter's constructor reads its type maps from this
							// object.
							JApplication.activeTypeList = typeList;
						} else {
							Toast.makeText(mContext, "请求数据失败",
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						Logger.d(mContext, error.getMessage());
					}

				});

		// The two requests are independent, and their callbacks may arrive in either order.
		mQueue.add(fastJson);
		mQueue.add(fastJson1);

	}

	public void onClickShopSelect(View view) {
		// Preselects the entry whose name matches the label. If no name matches, as before data
		// arrives, indexOf returns -1 and no item is checked. If names repeat, the first match is
		// checked.
		new AlertDialog.Builder(mContext).setSingleChoiceItems(listAdapter,
				storeArrayList.indexOf(storeSlecetTv.getText().toString()),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						storeSlecetTv.setText(storeArrayList.get(which));
						// The same which index works for both lists because they were filled in
						// step.
						cacheStoreInfo(storeInfoList.get(which));
						dialog.dismiss();
					}
				}).show();
	}

	public void onCLickPromotionManage(View view) {

		Intent intent = new Intent(mContext, ActiveManagerActivity.class);
		startActivity(intent);
	}

	public void onCLickMessageManage(View v) {
		startActivity(new Intent(getApplicationContext(),
				com.solvonex.im.HomeActivity.class));
	}

	public void onExitLogin(View v) {
		// Clears the stored user info and passes exit=true to LoginActivity, then finishes so Back
		// does not return here.
		UtilTools.delUserInfo(mContext);

		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra("exit", true);
		startActivity(intent);
		finish();

	}
}
