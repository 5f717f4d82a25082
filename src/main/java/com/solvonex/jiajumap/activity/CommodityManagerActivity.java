/*
 * Shows a shop's item list loaded page by page from a server, with pull-to-refresh, load-more on
 * scroll, tap-to-edit, and an edit mode where items are marked and deleted in one request.
 * request() drives loading: page 1 replaces mCommotidys and any later page appends to its list,
 * with mPage and isLast deciding what the next scroll asks for. Edit mode and the marks are kept
 * as the display and deleteFlag fields of each CommodityInfo, set before the adapter is notified,
 * while the select-all button's tag records whether its next press marks or clears all. Deleting
 * collects the marked items into ids, asks for confirmation, sends their ids, and on success
 * removes those entries locally. update(), reached from the adapter callback or from a broadcast
 * carrying this class's action, restarts loading through the refresh view.
 */
package com.solvonex.jiajumap.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.adapter.CommodityManagerAdapter;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.jiajumap.entity.CommodityListEntity;
import com.solvonex.jiajumap.entity.ResultEntity;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.view.RefreshableView;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品管理界面
 *
 */
public class CommodityManagerActivity extends BaseActivity implements CommodityManagerAdapter.Upate {
    private ListView mCommodityLv;
    private Context mContext = this;
    private CommodityManagerAdapter mAdapter;

    private RefreshableView mRefreshableView;
    /**
     * Set true when a later page comes back with no items, which stops further load-more requests
     * until a pull refresh sets it false again.
     */
    protected boolean isLast = false;
    /**
     * One-based page number appended to each list request; raised before a load-more request and
     * lowered again if that request fails.
     */
    private int mPage = 1;

    /**
     * The full loaded list: null until the first successful load, replaced by page 1 and extended
     * by each later page. initView uses null here to decide whether to start a refresh.
     */
    protected CommodityListEntity.CommodityListInfo mCommotidys;
    private RequestQueue mQueue;
    private RelativeLayout mErrorRl;
    private RelativeLayout bottom_layout;
    private Button add_btn;
    private Button allBtn;
    private Button deleteBtn;
    private TextView mNoDateView;
    /**
     * The items marked at the last delete press; kept in a field so deleteResult() can remove
     * these same entries after the server confirms.
     */
    List<CommodityInfo> ids = new ArrayList<CommodityInfo>();
    private CommodityManagerBroadcastReceiver mBroadcostReceviver;

    /**
     * Extra key under which a tapped item is passed to CreateCommodityActivity.
     */
    public static String COMMODITY_FLAG = "commodity_info";
    public static String COMMODITY_MANAGER_BROADCAST_RECEIVER_ACTION = "COM_SOLVONEX_COMMODITY_MANAGER_BROADCAST_RECEIVER_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mViewId = R.layout.new_commodity_management;
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        mBroadcostReceviver = new CommodityManagerBroadcastReceiver();
        intentFilter.addAction(COMMODITY_MANAGER_BROADCAST_RECEIVER_ACTION);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(mBroadcostReceviver, intentFilter);

        addActivity(this);
    }

    @Override
    protected void initView() {
        super.initView();
        mTitleTv.setText("店铺管理");

        bottom_layout = (RelativeLayout) findViewById(R.id.new_commodity_management_bottom_layout);
        allBtn = (Button) findViewById(R.id.new_commodity_management_selected_all);
        add_btn = (Button) findViewById(R.id.add_btn);
        deleteBtn = (Button) findViewById(R.id.new_commodity_management_delete);
        allBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        mCommodityLv = (ListView) findViewById(R.id.new_commodity_management_listview);
        mErrorRl = (RelativeLayout) findViewById(R.id._network_error_rl);
        mNoDateView = (TextView) findViewById(R.id.anew_commodity_management_no_data_tv);
        mRefreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        mRefreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // The error layout is hidden through runOnUiThread so the view change is posted to
                // the UI thread whichever thread calls onRefresh.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mErrorRl.setVisibility(View.GONE);
                    }
                });
                // A pull to refresh always restarts from the first page, and paging starts over.
                mPage = 1;
                isLast = false;
                request();
            }
        }, 0);

        mCommodityLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads more only when scrolling has stopped with the last row in view and no
                    // empty page has been seen. With 20 rows loaded, an idle scroll showing
                    // position 19 moves mPage from 1 to 2 and requests it.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1) && !isLast) {
                        mPage++;
                        request();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

            }
        });
        mCommodityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent intent = new Intent(mContext, CreateCommodityActivity.class);
                // The clicked position indexes mCommotidys.list directly, since the adapter is
                // built from that same list.
                intent.putExtra(COMMODITY_FLAG, mCommotidys.list.get(arg2));
                startActivity(intent);

            }
        });
        // With no list yet, a refresh is started, which goes through onRefresh and loads page 1;
        // otherwise the held list is shown at once.
        if (mCommotidys == null) {
            mRefreshableView.startRefreshing();
        } else {
            setAdapder();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcostReceviver);
        // The queue exists only after the first request(), hence the null check before stopping
        // it.
        if (mQueue != null) {
            mQueue.stop();
        }
        if (mAdapter != null) {
            mAdapter.stop();
        }
        super.onDestroy();
    }

    /**
     * Builds the list URL from the shop id and current page and sends it as a POST with an empty
     * parameter map.
     */
    private synchronized void request() {
        // The queue is created on the first call and kept in mQueue, which delete() reuses.
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(mContext);

        Map<String, String> params = new HashMap<>();
        String url = "http://api.example/city/item/list";
        url += "?shop_id=" + JApplication.storeID;
        url += "&page=" + mPage;
        Logger.d(mContext, url);
        FastJsonRequest<CommodityListEntity> fastJson = new FastJsonRequest<CommodityListEntity>(com.android.volley.Request.Method.POST, url,
                CommodityListEntity.class, params, new Response.Listener<CommodityListEntity>() {

                    @Override
                    public void onResponse(CommodityListEntity response) {
                        // The refresh indicator is finished on every response, success or not, so
                        // it never stays spinning.
                        mRefreshableView.finishRefreshing();
                        if (response.getErrno() == 0) {
                            Logger.d(mContext, "商品列表请求成功");
                            // Page 1 replaces the whole list, so a refresh drops anything loaded
                            // before.
                            if (mPage == 1) {
                                mCommotidys = response.data;
                                mErrorRl.setVisibility(View.GONE);
                                // Returns before touching the adapter or list view once the
                                // activity is closing.
                                if (isFinishing()) {
                                    return;
                                }
                                setAdapder();
                                // A total of 0 shows the no-data text; setAdapder() has already
                                // cleared the list view in that case.
                                if (mCommotidys.total == 0) {
                                    mNoDateView.setVisibility(View.VISIBLE);
                                } else {
                                    mAdapter.notifyDataSetChanged();
                                    mNoDateView.setVisibility(View.GONE);
                                }
                            } else {
                                // isLast starts true and is set false by the loop if any item
                                // arrives. If page 3 returns 0 items, isLast stays true and
                                // further scrolls request nothing.
                                isLast = true;
                                if (response.data.list.size() > 0) {
                                    for (CommodityInfo commodityInfo : response.data.list) {
                                        mCommotidys.list.add(commodityInfo);
                                        Logger.d(mContext, commodityInfo.name);
                                        isLast = false;
                                    }
                                }
                                mErrorRl.setVisibility(View.GONE);
                                if (isFinishing()) {
                                    return;
                                }
                                mAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // 失败
                            Toast.makeText(mContext, "失败！", Toast.LENGTH_SHORT).show();
                            // Lowering the page on failure makes the next scroll ask for the same
                            // page again. If page 2 fails, mPage returns to 1 and the next
                            // load-more asks for 2.
                            if (mPage > 1) {
                                mPage--;
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        arg0.printStackTrace();
                        mRefreshableView.finishRefreshing();
                        // Unlike a server error code, a network error also shows the error layout,
                        // on any page.
                        mErrorRl.setVisibility(View.VISIBLE);
                        Toast.makeText(mContext, "失败！", Toast.LENGTH_SHORT).show();
                        if (mPage > 1) {
                            mPage--;
                        }

                    }

                });
        mQueue.add(fastJson);
    }

    /**
     * A non-empty list gets a fresh adapter over mCommotidys.list, so later appends to that list
     * appear after notifyDataSetChanged().
     */
    private void setAdapder() {
        // An empty first page builds no new adapter: it empties the list and shows a toast. The
        // no-data view is set by the caller from total.
        if (mCommotidys.list.size() > 0) {
            if (mAdapter != null) {
                // The old adapter is stopped before being replaced, as onDestroy also does.
                mAdapter.stop();
            }
            mAdapter = new CommodityManagerAdapter(this, mCommotidys.list, this);
            mCommodityLv.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } else {
            mCommodityLv.setAdapter(null);
            Toast.makeText(mContext, "无数据", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the item editor with no item extra, unlike a row tap, which passes the tapped item.
     */
    public void onCreateCommodity(View v) {
        Intent intent = new Intent(mContext, CreateCommodityActivity.class);
        startActivity(intent);

    }

    /**
     * Toggles edit mode by the button tag: "edit" enters it, any other tag leaves it.
     */
    public void onEditCommodity(View v) {
        // A list not loaded yet or empty has nothing to edit, so the mode does not change.
        if (mCommotidys == null || mCommotidys.list.size() == 0) {
            return;
        }
        Button btn = (Button) v;
        if ("edit".equals(btn.getTag())) {
            add_btn.setVisibility(View.INVISIBLE);
            btn.setText("取消");
            btn.setTag("cancel");
            bottom_layout.setVisibility(View.VISIBLE);
            if (null != mCommotidys.list) {
                for (CommodityInfo cif : mCommotidys.list) {
                    if (null != cif) {
                        cif.display = true;
                    }
                }
            }
        } else {
            add_btn.setVisibility(View.VISIBLE);
            btn.setText("编辑");
            btn.setTag("edit");
            bottom_layout.setVisibility(View.GONE);
            if (null != mCommotidys.list) {
                for (CommodityInfo cif : mCommotidys.list) {
                    if (null != cif) {
                        cif.display = false;
                        // Leaving edit mode also clears every mark, so no selection carries over
                        // to the next time.
                        cif.deleteFlag = false;
                    }
                }
            }
        }
        // Notified in both branches so every row redraws with the new flags.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void update() {
        mRefreshableView.startRefreshing();
    }

    /**
     * Keeps the select-all button in step with the marks. In the "allSelect" state it switches to
     * "reverseFlotation" only if every non-null item is marked; in the other state it switches
     * back to "allSelect" if any item is unmarked. With three items all marked, the button turns
     * to cancel-select-all.
     */
    public void refreshListView() {
        if ("allSelect".equals(allBtn.getTag())) {
            boolean flag = true;
            List<CommodityInfo> list = mCommotidys.list;
            if (null != list) {
                for (CommodityInfo cif : list) {
                    if (null != cif) {
                        if (!cif.deleteFlag) {
                            flag = false;
                        }
                    }
                }
            }
            if (flag) {
                allBtn.setTag("reverseFlotation");
                allBtn.setText(R.string.cancel_sele_all);
            }
        } else {
            boolean flag = false;
            List<CommodityInfo> list = mCommotidys.list;
            if (null != list) {
                for (CommodityInfo cif : list) {
                    if (null != cif) {
                        if (!cif.deleteFlag) {
                            flag = true;
                        }
                    }
                }
            }
            if (flag) {
                allBtn.setTag("allSelect");
                allBtn.setText("全选");
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.new_commodity_management_selected_all:
            // The tag decides the action: "allSelect" marks every item, any other tag clears every
            // mark, and the tag then flips.
            if ("allSelect".equals(allBtn.getTag())) {
                allBtn.setTag("reverseFlotation");
                allBtn.setText(R.string.cancel_sele_all);
                List<CommodityInfo> list = mCommotidys.list;
                if (null != list) {
                    for (CommodityInfo cif : list) {
                        if (null != cif) {
                            cif.deleteFlag = true;
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                allBtn.setTag("allSelect");
                allBtn.setText("全选");
                List<CommodityInfo> list = mCommotidys.list;
                if (null != list) {
                    for (CommodityInfo cif : list) {
                        if (null != cif) {
                            cif.deleteFlag = false;
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
            break;

        case R.id.new_commodity_management_delete:
            if (null != ids) {
                // ids is rebuilt from the current marks on each press.
                ids.clear();
            }
            final StringBuffer sb = new StringBuffer();
            if (null != mCommotidys.list) {
                for (CommodityInfo cif : mCommotidys.list) {
                    if (null != cif) {
                        if (cif.deleteFlag) {
                            ids.add(cif);
                            sb.append(cif.id);
                            sb.append(",");
                        }
                    }
                }
            }
            if (ids.size() == 0) {
                Toast.makeText(getApplicationContext(), "请选择要删除的商品", 1000).show();
                break;
            } else {
                // Drops the trailing comma: items 5 and 8 give "5,8," and then "5,8". ids is
                // non-empty here, so the buffer holds at least one id and a comma.
                final String str = sb.substring(0, sb.length() - 1);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("确认删除")
                        .setMessage("确定要删除" + ids.size() + "条商品？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request is sent only from the positive button; the negative
                                // button just closes the dialog.
                                delete(str);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        }).create();
                dialog.show();
            }
            break;

        default:
            break;
        }
        super.onClick(v);
    }

    /**
     * Reuses mQueue, which exists because items to delete can only come from a list request() has
     * loaded.
     */
    private void delete(String ids) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", JApplication.storeID);
        // The shop id and the comma-separated item ids travel in the form body, not in the URL.
        params.put("ids", ids);
        FastJsonRequest<ResultEntity> request = new FastJsonRequest<ResultEntity>(com.android.volley.Request.Method.POST,
                "http://api.example/city/item/del", ResultEntity.class, params, new Response.Listener<ResultEntity>() {

                    @Override
                    public void onResponse(ResultEntity response) {
                        if (null != response && response.getErrno() == 0) {
                            Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
                            // Local removal happens only when the server reports errno 0; on any
                            // failure the list and edit mode stay as they were.
                            deleteResult();
                        } else {
                            Toast.makeText(mContext, "删除失败！", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        arg0.printStackTrace();
                        Toast.makeText(mContext, "删除失败！", Toast.LENGTH_SHORT).show();

                    }

                });
        mQueue.add(request);
    }

    private void deleteResult() {
        // The edit button is looked up by id here, since no field holds it, and reset to its
        // "edit" state to match leaving edit mode.
        Button btn = (Button) findViewById(R.id.edit_btn);
        btn.setText("编辑");
        btn.setTag("edit");
        add_btn.setVisibility(View.VISIBLE);
        bottom_layout.setVisibility(View.GONE);
        List<CommodityInfo> list = mCommotidys.list;
        if (null != list) {
            for (CommodityInfo cif : list) {
                cif.display = false;
            }
        }
        // Removes each entry of ids from the list instead of reloading from the server.
        for (CommodityInfo id : ids) {
            mCommotidys.list.remove(id);
        }
        mAdapter.notifyDataSetChanged();
    }

    public class CommodityManagerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this class's action string triggers a reload.
            if (COMMODITY_MANAGER_BROADCAST_RECEIVER_ACTION.equals(intent.getAction())) {
                update();
            }

        }

    }
}
