/*
 * Main screen after login. It shows a two-column grid of four function tiles and opens the
 * matching screen when one is tapped, and it also handles the shop link, logout and a double-back
 * exit. On create it checks for an app update, installs the crash handler and sends a binary login
 * request to the message server. When that login succeeds, the login data goes into JApplication
 * and the push service starts with this device's ID. A broadcast receiver copies the size of
 * JApplication.messageQueen into the first tile's badge. Logout stops the push service, clears the
 * saved user and JApplication's static IDs, and returns to LoginActivity.
 */
package com.solvonex.jiajumap.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.protobuf.InvalidProtocolBufferException;
import com.umeng.update.UmengUpdateAgent;
import com.solvonex.im.Output;
import com.solvonex.im.PushService;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.NewNotice;
import com.solvonex.jiajumap.utils.ActivityManager;
import com.solvonex.jiajumap.utils.CrashHandler;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.utils.UtilTools;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity {

	private GridView gridView;

	private HomeAdapter adapter;

	private Button exitBtn;

	private TextView tv_shop_url;

	private String mDeviceID;

	private Context mContext = this;

	private RequestQueue mQueue;

	/**
	 * Static, so the timestamp survives across instances; starting at 0 means the first back press
	 * always shows the toast.
	 */
	static long exitTime = 0;

	private List<Map<String, Object>> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Allows the update check on any network type, not just Wi-Fi, before the layout is set
		// up.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		mViewId = R.layout.new_home;
		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		mQueue = Volley.newRequestQueue(getApplicationContext());
		// ANDROID_ID is kept here and later written to preferences by startMqtt.
		mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		requestIMLogin();
		addActivity(this);

	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in initData.
		unregisterReceiver(msgBroad);
		mQueue.stop();
		super.onDestroy();
	}

	public BroadcastReceiver msgBroad = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getNum();
		}
	};

	public void getNum() {
		// Tile 0 is the message list; the adapter hides its badge when the stored count renders as
		// "0". Items and adapter exist only after initData, which also registers this receiver.
		items.get(0).put("numItem", JApplication.messageQueen.size());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_home_exit_btn:
			// Logout order: stop push, delete the saved user info, null the static IDs, then open
			// the login screen with exit=true and finish this one.
			stopMqtt();
			UtilTools.delUserInfo(mContext);
			JApplication.storeID = null;
			JApplication.UID = null;
			JApplication.storeName = null;
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.putExtra("exit", true);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_shop_url:
			Uri uri = Uri.parse(JApplication.storeUrl);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		default:
			break;
		}

		super.onClick(v);
	}

	@Override
	protected void initView() {
		super.initView();
		gridView = (GridView) findViewById(R.id.new_home_menu_view);
		// A transparent ColorDrawable (color 0) replaces the grid's default selection highlight.
		gridView.setSelector(new ColorDrawable(0));
		tv_shop_url = (TextView) findViewById(R.id.tv_shop_url);

		// The link markup is only for display; the tap is handled by onClick, which opens storeUrl
		// with ACTION_VIEW.
		String url = "<Html><a href="+JApplication.storeUrl+">我的店铺地址<a/></Html>";
		tv_shop_url.setText(Html.fromHtml(url));

		tv_shop_url.setOnClickListener(this);
		exitBtn = (Button) findViewById(R.id.new_home_exit_btn);
		exitBtn.setOnClickListener(this);
		mTitleTv.setText(JApplication.storeName);
		// INVISIBLE hides the back button while keeping its space in the title bar.
		findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	protected void initData() {
		super.initData();
		// Unregistered in onDestroy; broadcasts with this action trigger getNum.
		this.registerReceiver(this.msgBroad, new IntentFilter(
				"com.solvonex.im.receverMsg"));
		// The title and image arrays, the adapter's bg array and the cases in startFunction are
		// all indexed by the same tile position 0..3, and the loop bound of 4 must match their
		// length.
		String[] str = new String[] {
				getResources().getString(R.string.messages_list_txt),
				getResources().getString(R.string.commodity_management_txt),
				getResources().getString(R.string.bulletin_management_txt),
				getResources().getString(R.string.shop_management_txt) };

		int[] image = new int[] { R.drawable.new_messages_list,
				R.drawable.new_commodity_management,
				R.drawable.new_bulletin_management,
				R.drawable.new_shop_management };

		items = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < 4; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("imageItem", image[i]);
			item.put("textItem", str[i]);
			item.put("numItem", 0);
			items.add(item);
		}

		adapter = new HomeAdapter(this, items);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				startFunction(position);
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Title and badge are read again because the static store name and message queue may have
		// changed while another screen was in front.
		mTitleTv.setText(JApplication.storeName);
		getNum();
	}

	private void startFunction(int position) {
		Intent intent = new Intent();
		// Positions: 0 messages, 1 commodities, 2 notice (CreateNoticeActivity), 3 shop settings,
		// opened with createFlag=false.
		switch (position) {
		case 0:
			startActivity(new Intent(getApplicationContext(),
					com.solvonex.im.HomeActivity.class));
			break;
		case 1:
			intent.setClass(mContext, CommodityManagerActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent.setClass(mContext, CreateNoticeActivity.class);
			startActivity(intent);
			break;
		case 3:
			intent.putExtra("createFlag", false);
			intent.setClass(mContext, CreateShopActvity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void delete() {
		final ProgressDialog progressDialog = ProgressDialog.show(mContext,
				"提示", "正在加载，请稍等...", true, false);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("shop_id", JApplication.storeID);
		map.put("own_uid", JApplication.UID);
		FastJsonRequest<NewNotice> request = new FastJsonRequest<NewNotice>(
				Request.Method.POST, "http://e.mapshop.example/city/shop/delete",
				NewNotice.class, map,

				new Response.Listener<NewNotice>() {
					@Override
					public void onResponse(NewNotice response) {
						progressDialog.dismiss();
						if (response.getErrno() == 0) {
							Toast.makeText(getApplicationContext(), "成功！",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "失败！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						error.printStackTrace();
					}
				});
		mQueue.add(request);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key (returning true) stops the default finish; ExitApp decides
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitApp(mContext);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	public void ExitApp(Context context) {

		// Needs two presses within 2 s. Example: a press at t=10000 with exitTime 0 differs by
		// 10000 > 2000, so it shows the toast and sets exitTime=10000; a press at 11500 differs by
		// 1500 and exits; a press at 12500 instead would show the toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(context, "再按一次返回键退出程序！", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {

			// Brings the home screen forward, then asks the app's ActivityManager to exit.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);

			ActivityManager.getInstance().exit();
		}
	}

	void requestIMLogin() {
		// A custom Request subclass is used because the reply is a protobuf message, not JSON.
		// Volley runs parseNetworkResponse on a worker thread and deliverResponse on the main
		// thread.
		com.android.volley.Request<Output.login> ry = new Request<Output.login>(
				Request.Method.POST, "https://msg.mapshop.example/afanty/login",
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Toast.makeText(mContext, "消息服务登录失败！", Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> mParams = new HashMap<String, String>();
				mParams.put("z_key", JApplication.Z_KEY);
				mParams.put("z_ticket", JApplication.Z_TICKET);
				mParams.put("mode", "2");

				if (mParams != null) {
					// only the parameter names are logged, never the credentials
					Logger.d("FastJsonRequest", mParams.keySet().toString());
				}
				return mParams;
			}

			@Override
			protected Response<Output.login> parseNetworkResponse(
					NetworkResponse response) {
				byte[] data = response.data;
				Response<Output.login> ret;
				try {
					// A parse failure becomes a ParseError, which Volley routes to the error
					// listener above, so the same toast is shown.
					Output.login login = Output.login.parseFrom(data);
					ret = Response.success(login,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					ret = Response.error(new ParseError(e));
				}
				return ret;
			}

			@Override
			protected void deliverResponse(Output.login response) {
				// Guards the getAuth(0) and getUser(0) calls below, which would fail on an empty
				// list.
				if (response.getAuthCount() == 0 || response.getUserCount() == 0) {
					Toast.makeText(mContext, "消息服务登录失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The login result is stored in JApplication before the push service is started.
				JApplication.imLoginEntity = response;

				Logger.d(mContext, response.getHost());
				Logger.d(mContext, response.getTopic());

				Logger.d(mContext, response.getPort());
				Output.login.authInfo authInfo = response.getAuth(0);

				Logger.d(mContext, authInfo.getUser());

				Output.login.userInfo userinfo = response.getUser(0);
				Logger.d(mContext, userinfo.getUid() + "");
				Logger.d(mContext, userinfo.getName());
				Logger.d(mContext, userinfo.getAvator());

				startMqtt();
			}

		};
		mQueue.add(ry);
	}

	void startMqtt() {
		SharedPreferences sp = this.getSharedPreferences("PushService",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// commit writes synchronously, so deviceID is saved before PushService.actionStart is
		// called.
		editor.putString("deviceID", mDeviceID);
		editor.commit();
		PushService.actionStart(getApplicationContext());
	}

	void stopMqtt() {
		PushService.actionStop(getApplicationContext());
	}

	public class HomeAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		List<Map<String, Object>> items;

		int[] bg = new int[] { R.drawable.new_home_menu1_bg,
				R.drawable.new_home_menu2_bg, R.drawable.new_home_menu3_bg,
				R.drawable.new_home_menu4_bg };

		public HomeAdapter(Context context, List<Map<String, Object>> items) {
			this.layoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// The holder pattern looks up the child views once per inflated cell and reuses them
			// through the view's tag.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = layoutInflater
						.inflate(R.layout.new_home_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avator_image = (ImageView) convertView
						.findViewById(R.id.new_home_item_menu_image);// 头像
				viewHolder.name_txt = (TextView) convertView
						.findViewById(R.id.new_home_item_menu_txt);
				viewHolder.num_txt = (TextView) convertView
						.findViewById(R.id.new_home_item_num_txt);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Square cells, two per row. Example: a 1080 px wide grid with vertical spacing 20
			// gives (1080 - 20) / 2 = 530 px per side.
			int width = (viewGroup.getWidth() - gridView.getVerticalSpacing()) / 2;

			convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
			// bg has four entries, so the position must stay below 4, matching the four items
			// built in initData.
			convertView.setBackgroundResource(bg[position]);
			Map<String, Object> map = getItem(position);
			// imageItem holds an Integer resource ID; the String round trip gives back the same
			// int.
			viewHolder.avator_image.setImageResource(Integer.valueOf(String
					.valueOf(map.get("imageItem"))));
			viewHolder.name_txt.setText(String.valueOf(map.get("textItem")));

			String num = String.valueOf(map.get("numItem"));
			if ("0".equals(num)) {
				viewHolder.num_txt.setVisibility(View.GONE);
			} else {
				viewHolder.num_txt.setVisibility(View.VISIBLE);
				viewHolder.num_txt.setText(num);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView avator_image;
			TextView name_txt;
			TextView num_txt;
		}

	}

}
