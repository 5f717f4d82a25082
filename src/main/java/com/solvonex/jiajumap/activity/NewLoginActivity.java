/*
 * Builds a four-item home menu grid as soon as it is created, and logs a series of px/dp
 * conversions for the current screen density. A welcome logo can be slid upward after a two-second
 * delay, and the login form is shown once that animation ends. Two public click handlers each send
 * a Volley POST: one posts the typed mobile number and password, the other posts a fixed set of
 * shop fields. Neither response does more than get logged. The two static helpers convert between
 * dp and px, and the inner adapter draws square cells for the grid.
 */
package com.solvonex.jiajumap.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录页面
 * 
 */
@SuppressLint("NewApi")
public class NewLoginActivity extends Activity {

	private LinearLayout layout;
	private ImageView logoImageView;
	private EditText mNameEdt;
	private EditText mPwdEdt;

	private GridView gridView;

	RequestQueue mQueue;
	Handler mRongHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made from the application context so the queue does not hold this activity; it is
		// stopped again in onDestroy.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		setContentView(R.layout.new_home);
		showHome();
		getPxToDp();
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	/**
	 * Public and not called from onCreate. It finds the logo and the form layout, then runs
	 * translateAnimationIcon after 2000 ms on a Handler bound to the calling thread.
	 */
	public void showLoing() {
		logoImageView = (ImageView) findViewById(R.id.login_wel_log_iv);
		layout = (LinearLayout) findViewById(R.id.login_main_layout);
		// 赋予延时
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				translateAnimationIcon();
			}
		}, 2000);
	}

	void translateAnimationIcon() {
		// The offset is negated so the logo moves upward by the converted amount.
		int y = -dip2px(this, getResources().getDimension(R.dimen.dptopx87));
		Log.d("CESHI", "y:" + y);
		TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f,
				0f, y);
		translateAnimation.setDuration(1000);
		translateAnimation.setRepeatCount(0);
		// setFillAfter keeps the logo at its end position instead of snapping back; when the 1000
		// ms run ends, the form layout is made visible.
		translateAnimation.setFillAfter(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
		});
		logoImageView.startAnimation(translateAnimation);
	}

	/**
	 * Fills both fields with fixed text.
	 */
	private void init() {
		mNameEdt = (EditText) findViewById(R.id.login_username_edt);
		mNameEdt.setText("13800000000");
		mPwdEdt = (EditText) findViewById(R.id.login_password_edt);
		mPwdEdt.setText("PASSWORD_PLACEHOLDER");

	}

	/**
	 * Checks the name first and then the password, each with its own centred toast, so an empty
	 * name is reported even when the password is empty too.
	 */
	private void loginRequest() {
		final String name = mNameEdt.getText().toString();
		final String password = mPwdEdt.getText().toString();
		if (!TextUtils.isEmpty(name)) {
			if (!TextUtils.isEmpty(password)) {
				StringRequest request = new StringRequest(Request.Method.POST,
						"https://e.staging.example/city/user/login",
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								// The login response is only logged; no screen changes on success
								// or on failure.
								Log.d("CESHI", response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e("LoginActivity", error.getMessage(),
										error);
							}
						}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("mobile", name);
						map.put("password", password);
						return map;
					}

				};
				mQueue.add(request);
			} else {
				Toast toast = Toast.makeText(this, "密码不能为空！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, "帐号不能为空！", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Posts a shop record whose fields all come from fixed strings, not from user input, and logs
	 * the parameter map each time Volley asks for it.
	 */
	private void loginRequest1() {
		StringRequest request = new StringRequest(Request.Method.POST,
				"http://e.staging.example/city/shop/save", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("CESHI", "返回值：" + response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("CESHI", error.getMessage(), error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", "我的小店ONE");
				map.put("address", "北京市海淀区西二旗1");
				map.put("category", "沙发1");
				map.put("main_contact_phone", "13900000000");
				map.put("main_contacter", "1370000000");
				map.put("city_id", "1");
				map.put("own_uid", "1");
				map.put("longitude", "123.00");
				map.put("latitude", "43.008");
				map.put("photo",
						"http://mp1.staging.example/static/images/thb2/320x320/d6/d6fec416769dbe72ad18934665d52996.jpg");

				Log.d("CESHI", "参数map：" + map.toString());
				return map;
			}

		};
		mQueue.add(request);
	}

	/**
	 * Builds one map per menu cell from two parallel four-element arrays. Index i pairs title i
	 * with icon i under the keys "imageItem" and "textItem", which HomeAdapter reads back.
	 */
	public void showHome() {
		String[] topItem = {
				getResources().getString(R.string.messages_list_txt),
				getResources().getString(R.string.commodity_management_txt),
				getResources().getString(R.string.bulletin_management_txt),
				getResources().getString(R.string.shop_management_txt) };
		int[] picture = { R.drawable.new_messages_list,
				R.drawable.new_commodity_management,
				R.drawable.new_bulletin_management,
				R.drawable.new_shop_management };
		gridView = (GridView) findViewById(R.id.new_home_menu_view);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 4; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imageItem", picture[i]);
			map.put("textItem", topItem[i]);
			data.add(map);
		}
		HomeAdapter adapter = new HomeAdapter(this, data);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the same map that was stored, so the toast shows the cell's
				// position and its title text.
				Map<String, Object> item = ((HomeAdapter) parent.getAdapter())
						.getItem(position);
				Toast toast = Toast.makeText(NewLoginActivity.this, "点击了第"
						+ position + "个,内容为" + item.get("textItem"),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Both click methods take a single View, the signature needed to bind them through
	 * android:onClick in a layout.
	 */
	public void loginBtnOnClick(View v) {
		loginRequest();
	}

	/**
	 * Shows a toast and then sends the fixed shop POST; it sends no exit or logout request.
	 */
	public void exitBtnOnClick(View v) {
		Toast toast = Toast.makeText(NewLoginActivity.this, "提示信息",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		loginRequest1();
	}

	/**
	 * Logs diagnostics only. Each line pairs a label with a value converted for the device's
	 * density.
	 */
	public void getPxToDp() {
		Log.d("CESHI", "60：" + getResources().getDimension(R.dimen.px60_to_dp));
		Log.d("CESHI", "60："
				+ dip2px(this, getResources().getDimension(R.dimen.px60_to_dp)));
		Log.d("CESHI", "30：" + px2dip(this, 30));
		Log.d("CESHI", "40：" + px2dip(this, 40));
		Log.d("CESHI", "50：" + px2dip(this, 50));
		Log.d("CESHI", "60：" + px2dip(this, 60));
		Log.d("CESHI", "60：" + dip2px(this, 40));
		Log.d("CESHI", "60：" + dip2px(this, px2dip(this, 60)));

		Log.d("CESHI", "120：" + px2dip(this, 120));
		Log.d("CESHI", "130：" + px2dip(this, 130));
		Log.d("CESHI", "270：" + px2dip(this, 270));
		Log.d("CESHI", "400：" + px2dip(this, 400));
		Log.d("CESHI", "370：" + px2dip(this, 370));
		Log.d("CESHI", "330：" + px2dip(this, 330));
		Log.d("CESHI", "320：" + px2dip(this, 320));
	}

	/**
	 * Multiplies by the display density and adds 0.5 before the int cast, so a positive result
	 * rounds to nearest. For example, 40 dp at density 1.5 gives 60.5, which becomes 60 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		// Divides by the density, with the same add-0.5-and-truncate rounding. For example, 60 px
		// at density 1.5 gives 40.5, which becomes 40 dp.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Keeps the caller's list as its data, so the item count is the list size. getView indexes bg
	 * by position, so the list must hold no more entries than bg's four backgrounds.
	 */
	public class HomeAdapter extends BaseAdapter {

		// 每个菜单项的背景
		int[] bg = { R.drawable.new_home_menu1_bg,
				R.drawable.new_home_menu2_bg, R.drawable.new_home_menu3_bg,
				R.drawable.new_home_menu4_bg };

		private LayoutInflater layoutInflater = null;
		List<Map<String, Object>> data;

		public HomeAdapter(Context context, List<Map<String, Object>> data) {
			this.layoutInflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView already carries its ViewHolder as a tag, so findViewById runs
			// only for newly inflated cells.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.new_home_item,
						null);
				holder = new ViewHolder();
				holder.avator_image = (ImageView) convertView
						.findViewById(R.id.new_home_item_menu_image);
				holder.name_txt = (TextView) convertView
						.findViewById(R.id.new_home_item_menu_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Splits the parent's width into two columns, less one spacing gap, and uses that as
			// both width and height for a square cell. For example, a 720 px parent with 20 px
			// spacing gives 350 × 350.
			int measuredWidth = (parent.getWidth() - gridView
					.getVerticalSpacing()) / 2;
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					measuredWidth, measuredWidth));
			convertView.setBackgroundResource(this.bg[position]);
			Map<String, Object> item = getItem(position);
			// The icon was stored as a boxed Integer resource id; it is turned into a string and
			// parsed back to an Integer for setImageResource.
			holder.avator_image.setImageResource(Integer.valueOf(String
					.valueOf(item.get("imageItem"))));
			holder.name_txt.setText(String.valueOf(item.get("textItem")));
			return convertView;
		}

		/**
		 * Caches the cell's icon and title views so recycled rows skip the lookups.
		 */
		class ViewHolder {
			ImageView avator_image;
			TextView name_txt;
		}

	}

}
