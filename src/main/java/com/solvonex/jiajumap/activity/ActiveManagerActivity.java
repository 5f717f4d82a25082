/*
 * Lists the shop's promotions with pull-to-refresh and paging at the end of the list, fetched by
 * POST through Volley and parsed into ActiveListEntity. A refresh calls request(null), which
 * replaces the list and rebuilds the adapter. Scrolling to the last row calls request with the
 * last item's id, which appends the returned page. The shared static JApplication.activeIsFrush
 * flag triggers a refresh in onStart and is cleared after a successful load and when leaving. A
 * broadcast with ACTIVE_MANAGER_BROADCAST_RECEIVER_ACTION, or the adapter's update() callback,
 * also restarts the refresh.
 */
package com.solvonex.jiajumap.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.adapter.ActiveManagerAdapter;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveInfo;
import com.solvonex.jiajumap.entity.ActiveListEntity;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.view.RefreshableView;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActiveManagerActivity extends BaseActivity implements ActiveManagerAdapter.Upate {

	/**
	 * Action other components can broadcast to make this screen reload its list.
	 */
	public static final String ACTIVE_MANAGER_BROADCAST_RECEIVER_ACTION = "COM_SOLVONEX_ACTIVE_MANAGER_BROADCAST_RECEIVER_ACTION";
	private String TAG = "ActiveManagerActivity";
	private Context mContext = this;
	/**
	 * Static handle to the most recently initialized instance, set in initView.
	 */
	public static Activity mActivity;
	private Button mRetryBtn;
	private RelativeLayout mErrorRl;
	private RequestQueue mQueue;
	private RefreshableView mRefreshableView;
	private ListView mActiveLv;
	private ActiveManagerAdapter mAdapter;
	private ActiveManagerBroadcastReceiver mBroadcostReceviver;
	private TextView mNoDataTv;

	/**
	 * 构建展示列表
	 */
	protected List<ActiveInfo> mActives;

	/**
	 * 标记列表是否为最后一页
	 */
	protected boolean isLast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate, because BaseActivity.onCreate inflates mViewId and
		// then calls initView and initData.
		this.mViewId = R.layout.activity_active_manager;
		super.onCreate(savedInstanceState);
		// Reads back the list stored by onSaveInstanceState under SAVE_FLAG.
		if (savedInstanceState != null) {
			mActives = (List<ActiveInfo>) savedInstanceState
					.getSerializable(SAVE_FLAG);
		}
		IntentFilter filter = new IntentFilter();
		mBroadcostReceviver = new ActiveManagerBroadcastReceiver();
		filter.addAction(ACTIVE_MANAGER_BROADCAST_RECEIVER_ACTION);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mBroadcostReceviver, filter);
		addActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putSerializable(SAVE_FLAG, (Serializable) mActives);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.active_manager_retry_btn:
			mRefreshableView.startRefreshing();
			break;
		case R.id.back_btn:
			// Clears the shared refresh flag when leaving.
			JApplication.activeIsFrush = false;
			finish();
			break;
		case R.id.title_rigth_btn:
			// 新增促销
			Intent intent = new Intent(this, ActiveEditActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		JApplication.activeIsFrush = false;
		unregisterReceiver(mBroadcostReceviver);
		if (mQueue != null) {
			// Stopping the queue keeps pending responses from being delivered to a destroyed
			// activity.
			mQueue.stop();
		}
		if (mAdapter != null) {
			mAdapter.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Another screen may set this flag to ask for a reload when this screen becomes visible
		// again.
		if (JApplication.activeIsFrush) {
			mRefreshableView.startRefreshing();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Overrides BaseActivity's handling, so back finishes directly without the onBack save
		// dialog; the method returns false for every key without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			JApplication.activeIsFrush = false;
			finish();
		}

		return false;
	}

	@Override
	protected void initView() {
		super.initView();

		mActivity = this;

		mTitleTv.setText(R.string.active_manager);
		mBackBtn.setGravity(Gravity.CENTER);
		mRetryBtn = (Button) findViewById(R.id.active_manager_retry_btn);
		mErrorRl = (RelativeLayout) findViewById(R.id.active_manager_network_error_rl);
		mRefreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		mActiveLv = (ListView) findViewById(R.id.active_list_lv);
		mNoDataTv = (TextView) findViewById(R.id.active_create_no_data_tv);

		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText("新增促销");
		mRightBtn.setTextColor(getResources().getColor(R.color.white));

		mRetryBtn.setOnClickListener(this);
		mRefreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						// Hiding the error panel is posted to the UI thread, while request(null)
						// only queues a Volley request.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mErrorRl.setVisibility(View.GONE);
							}
						});
						request(null);
					}
				}, 0);
		mActiveLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lastItemId = view.getLastVisiblePosition();

				// Paging fires only when scrolling stops with the last row visible, e.g. with 10
				// rows when the last visible position is 9.
				if (scrollState == SCROLL_STATE_IDLE && lastItemId
						== view.getCount() - 1) {
					// A non-empty list is needed to take the last item's id as the cursor, and
					// isLast stops requests once an empty page has come back.
					if (!isLast && mActives != null && mActives.size() > 0) {
						request(mActives.get(mActives.size() - 1).id);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// With no list yet, a refresh is started; otherwise the existing list is bound directly.
		if (mActives == null) {
			mRefreshableView.startRefreshing();
		} else {
			setAdapder();
		}
	}

	private synchronized void request(final String last_id) {
		// Created lazily on the first request and reused afterwards.
		if (mQueue == null)
			mQueue = Volley.newRequestQueue(mContext);
		Map<String, String> params = new HashMap<String, String>();
		params.put("shop_id", JApplication.storeID);
		// A null last_id asks for the first page; otherwise it is sent as the paging cursor.
		if (last_id != null) {
			params.put("last_id", last_id);
		}
		FastJsonRequest<ActiveListEntity> fastJson = new FastJsonRequest<ActiveListEntity>(
				Request.Method.POST, "http://shop.example/api/activity/list",
				ActiveListEntity.class, params,
				new Response.Listener<ActiveListEntity>() {

					@Override
					public void onResponse(ActiveListEntity response) {
						// Status "1" means success; any other status shows the error panel and
						// ends the refresh spinner.
						if (response.getStatus().equals("1")) {
							Logger.d(mContext, "促销列表请求成功");
						} else {
							mErrorRl.setVisibility(View.VISIBLE);
							mRefreshableView.finishRefreshing();
							return;
						}
						if (last_id != null) {
							// isLast is set true before the loop and reset by any appended item,
							// so only an empty page marks the end: 0 items leaves it true, 3 items
							// leave it false.
							isLast = true;
							for (ActiveInfo info : response.data) {
								mActives.add(info);
								Logger.d(mContext, info.title);
								isLast = false;
							}
							JApplication.activeIsFrush = false;
							mErrorRl.setVisibility(View.GONE);
							// Skips touching the adapter once the activity is finishing.
							if (!isFinishing()) {
								mAdapter.notifyDataSetChanged();
							}
						} else {
							// A first-page load replaces the whole list and re-enables paging;
							// setAdapder then ends the refresh spinner.
							mActives = response.data;
							isLast = false;
							JApplication.activeIsFrush = false;
							mErrorRl.setVisibility(View.GONE);
							if (!isFinishing()) {
								setAdapder();
							}
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						mErrorRl.setVisibility(View.VISIBLE);
						mRefreshableView.finishRefreshing();
					}
				});
		mQueue.add(fastJson);
	}

	/**
	 * Binds mActives to a new adapter, or shows the no-data text when the list is empty; with a
	 * null list nothing changes, not even the spinner.
	 */
	private void setAdapder() {
		if (mActives != null) {
			if (mActives.size() > 0) {
				mNoDataTv.setVisibility(View.GONE);
				if (mAdapter != null) {
					// The old adapter is stopped before it is replaced, as onDestroy also does.
					mAdapter.stop();
				}
				mAdapter = new ActiveManagerAdapter(this, mActives, this);
				mActiveLv.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} else {
				mNoDataTv.setVisibility(View.VISIBLE);
			}
			mRefreshableView.finishRefreshing();
		}
	}

	/**
	 * Callback from ActiveManagerAdapter and from the broadcast receiver, and it reloads the list
	 * from the first page.
	 */
	@Override
	public void update() {
		mRefreshableView.startRefreshing();
	}

	public class ActiveManagerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTIVE_MANAGER_BROADCAST_RECEIVER_ACTION.equals(intent.getAction())) {
				update();
			}
		}
	}
}
