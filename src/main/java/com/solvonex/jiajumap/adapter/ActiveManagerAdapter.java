/*
 * Supplies the rows of the activity management list, one per ActiveInfo in the list the caller
 * passes in. The adapter shares that list and changes it. Each row shows the discount or type
 * name, title, description, time range and the store address from JApplication; type "1" rows also
 * show a current price and a struck-through original price. Tapping the picture or the edit button
 * opens ActiveEditActivity with an ActiveEntity built from that row. The delete button posts a
 * delete request and removes the row when the server answers status "1". The type maps are read
 * from JApplication.activeTypeList in the constructor, and the Volley queue created there is
 * stopped through stop().
 */
package com.solvonex.jiajumap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.activity.ActiveEditActivity;
import com.solvonex.jiajumap.activity.ActiveManagerActivity;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.ActiveInfo;
import com.solvonex.jiajumap.entity.BaseEntity;
import com.solvonex.jiajumap.utils.ImageDownloader;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class ActiveManagerAdapter extends BaseAdapter {

	private static final String TAG = "ActiveManagerAdapter";
	private Context mContext;

	private List<ActiveInfo> mActives;

	private LayoutInflater mInflater;

	private final ImageDownloader imageDownloader;

	// Values of msg.what that mHandler treats as delete and cancel results; any other value shows
	// the failure toast.
	private static final int DELETE_SUC = 1000;
	private static final int CANCEL_ACTIVE_SUC = 2000;

	private ActiveManagerActivity mActivity;

	private RequestQueue mQueue;
	// Maps an activity type to its template code; getView uses it to choose between discount text
	// and the type name.
	private HashMap<String, String> teyp2Template;
	private HashMap<String, String> type2Name;

	public ActiveManagerAdapter(Context context, List<ActiveInfo> list,
			ActiveManagerActivity activity) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mActives = list;

		imageDownloader = ImageDownloader.getInstance(context);

		mActivity = activity;

		mQueue = Volley.newRequestQueue(context);

		// JApplication.activeTypeList must already be set when the adapter is built; otherwise
		// these calls dereference null.
		teyp2Template = JApplication.activeTypeList.getType2TemplateMap();
		type2Name = JApplication.activeTypeList.getType2NameMap();
		ImageLoader mImageLoader = new ImageLoader(mQueue, new BitmapCache());

	}

	// Memory cache for Volley's ImageLoader, bounded by the total bytes of the bitmaps it holds
	// rather than by how many it holds.
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			// 10 × 1024 × 1024 = 10,485,760 bytes. A 500×500 ARGB_8888 bitmap takes 2000 bytes per
			// row × 500 rows = 1,000,000 bytes, so about ten such images fit before the least
			// recently used ones are evicted.
			int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Reports each entry in bytes so it is measured in the same unit as maxSize.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}

	@Override
	public int getCount() {
		return mActives.size();
	}

	@Override
	public Object getItem(int position) {
		return mActives.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift after removeItem.
		return position;
	}

	public void stop() {
		mQueue.stop();
	}

	public void removeItem(int position) {

		// Removes the item from the list shared with the caller, so the caller's list shrinks too.
		mActives.remove(position);

		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A newly inflated row gets a holder stored as its tag; a recycled row reuses it and skips
		// the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_item_active_manager,
					null);

			holder = new ViewHolder();

			holder.mTypeTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_type_tv);
			holder.mTitleTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_title_tv);

			holder.mShowIv = (ImageView) convertView
					.findViewById(R.id.active_manager_item_show_iv);
			holder.mDescTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_desc_tv);

			holder.mTimeTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_time_tv);

			holder.mEditBtn = (Button) convertView
					.findViewById(R.id.active_manager_item_edit_btn);

			holder.mAddressTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_address_tv);

			holder.mPriceTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_price_tv);

			holder.mOriginalPriceTv = (TextView) convertView
					.findViewById(R.id.active_manager_item_original_price_tv);
			holder.mDeleteBtn = (Button) convertView
					.findViewById(R.id.active_manager_item_delete_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ActiveInfo active = mActives.get(position);

		// Template "1" shows the type's name; any other template shows the discount followed by a
		// suffix. Every active.type must have a template entry, or this lookup dereferences null.
		if (!teyp2Template.get(active.type).equals("1")) {
			holder.mTypeTv.setText(active.discount + "折");
		} else {
			holder.mTypeTv.setText(type2Name.get(active.type));
		}
		holder.mTitleTv.setText(active.title);

		holder.mDescTv.setText(active.description);

		holder.mTimeTv
				.setText(mContext.getResources().getString(
						R.string.active_manager_active_time)
						+ active.start_time
						+ mContext.getResources().getString(
								R.string.create_active_to) + active.end_time);

		holder.mAddressTv.setText(JApplication.storeAddress);
		// Both price views get their visibility set in each branch because a recycled row may
		// arrive in either state.
		if (!"1".equals(active.type)) {
			holder.mPriceTv.setVisibility(View.GONE);
			holder.mOriginalPriceTv.setVisibility(View.GONE);
		} else {
			holder.mPriceTv.setVisibility(View.VISIBLE);
			holder.mOriginalPriceTv.setVisibility(View.VISIBLE);
			float price = 0;
			float dest_price = 0;
			// A missing price counts as 0. Non-numeric text makes parseFloat throw
			// NumberFormatException.
			if (active.price != null) {
				price = Float.parseFloat(active.price);
			}
			if (active.dest_price != null) {
				dest_price = Float.parseFloat(active.dest_price);
			}
			String discount = active.discount;

			// "##0.00" always prints two decimals and at least one integer digit: 12.5 becomes
			// "12.50" and 0.3 becomes "0.30".
			DecimalFormat fnum = new DecimalFormat("##0.00");
			Spanned spanned = Html
					.fromHtml(String
							.format("住趣价：<font color=\"#ff9955\">¥%s</font>", fnum
									.format(dest_price)));
			holder.mPriceTv.setText(spanned);
			holder.mOriginalPriceTv.setText(String.format("原价：¥%s",
					fnum.format(price)));
			// ORs strike-through into the view's current paint flags so flags already set, such as
			// anti-aliasing, are kept.
			holder.mOriginalPriceTv.getPaint().setFlags(
					holder.mOriginalPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// The row position is stored under a resource-id key so the shared onClick_ listener can
		// tell which row was tapped. It is reset on every bind because views are recycled.
		holder.mEditBtn.setTag(R.id.active_manager_item_edit_btn, position);
		holder.mShowIv.setTag(R.id.active_manager_item_edit_btn, position);
		holder.mEditBtn.setOnClickListener(onClick_);
		holder.mShowIv.setOnClickListener(onClick_);
		// A new listener is made on every bind so that it captures this row's final position.
		holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				deleteActive(position);
			}
		});

		// Clears the image a recycled view still shows before downloading. Only the first URL is
		// requested, because the loop breaks after one pass.
		holder.mShowIv.setImageDrawable(null);
		if (active.images_url != null) {
			for (String url : active.images_url) {
				imageDownloader.download(url, holder.mShowIv);
				break;
			}
		}

		return convertView;
	}

	private class ViewHolder {

		TextView mTitleTv;

		TextView mTypeTv;

		ImageView mShowIv;

		TextView mDescTv;

		TextView mTimeTv;

		Button mEditBtn;

		Button mDeleteBtn;

		TextView mAddressTv;

		public TextView mPriceTv;

		public TextView mOriginalPriceTv;
	}

	View.OnClickListener onClick_ = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Reads the position getView stored on the tapped view under the edit button's id.
			int position = (Integer) view.getTag(R.id.active_manager_item_edit_btn);

			Intent intent = new Intent(mContext, ActiveEditActivity.class);

			ActiveEntity ae = new ActiveEntity();

			ActiveInfo ai = mActives.get(position);
			// The whole ActiveInfo travels in ae.activeInfo as well as in the fields copied
			// through the setters below. The start and end strings feed both the string setters
			// and the time setters.
			ae.activeInfo = ai;
			ae.setActiveName(ai.title);
			ae.setActiveDesc(ai.description);
			ae.setActiveId(ai.id);
			ae.setActiveType(ai.type);
			ae.setStartTimeString(ai.start_time);
			ae.setEndTimeString(ai.end_time);
			ae.setStartTime(ai.start_time);
			ae.setEndTime(ai.end_time);
			ae.setDiscount(ai.discount);
			intent.putExtra("ACTIVE_FLAG", ae);

			mContext.startActivity(intent);
		}
	};
	/**
	 * 删除活动
	 */
	private void deleteActive(final int position) {

		Map<String, String> params = new HashMap<String, String>();
		// Keeps a reference to the object as well as the position, so when the response arrives
		// the row is found again with indexOf, even if rows before it were removed in the
		// meantime.
		final ActiveInfo active = mActives.get(position);
		params.put("id", active.id);

		FastJsonRequest<BaseEntity> request = new FastJsonRequest<BaseEntity>(
				Method.POST, "http://e.homeshop.example/api/activity/del", BaseEntity.class, params,
				new Response.Listener<BaseEntity>() {

					@Override
					public void onResponse(BaseEntity response) {

						// A null response or a status other than "1" gives no feedback and keeps
						// the row. Transport errors show the failure toast instead.
						if (response != null
								&& "1".equals(response.getStatus())) {
							Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT)
									.show();
							removeItem(mActives.indexOf(active));
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();

					}
				});

		mQueue.add(request);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DELETE_SUC:
				if (msg.obj == null || "".equals((String) msg.obj)) {
					return;
				}

				Logger.i(TAG, "msg.obj : " + msg.obj);

				Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();

				removeItem(msg.arg1);

				break;
			case CANCEL_ACTIVE_SUC:
				if (msg.obj == null || "".equals((String) msg.obj)) {
					return;
				}

				Logger.i(TAG, "msg.obj : " + msg.obj);

				// 修改成功，更新列表
				updateActive(mActivity);
				break;
			default:
				Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@SuppressWarnings("unused")
	private void cancelActiveRequest(final int position) {
	}

	// Hands the refresh to the given Upate; mHandler passes the ActiveManagerActivity that was
	// given to the constructor.
	private void updateActive(final Upate upate) {
		upate.update();
	}

	// Callback the owning screen implements to reload its activity list.
	public interface Upate {
		public void update();
	}
}
