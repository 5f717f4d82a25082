/*
 * Binds commodity records to list rows showing name, comment, price and the first photo's
 * thumbnail, plus an optional checkbox whose state is kept on each record's deleteFlag. Rows are
 * recycled through a ViewHolder stored as the view's tag, so each bind rewrites the fields for the
 * record now at that position. Toggling a checkbox flips the flag and asks the owning activity to
 * refresh. The constructor starts a Volley queue that deleteActive posts to and stop ends; a
 * successful delete removes the row through removeItem.
 */
package com.solvonex.jiajumap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.activity.CommodityManagerActivity;
import com.solvonex.jiajumap.entity.BaseEntity;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.jiajumap.entity.ImageInfo;
import com.solvonex.jiajumap.utils.ImageDownloader;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CommodityManagerAdapter extends BaseAdapter {

  private static final String TAG = "CommodityManagerAdapter";

  private static final int DELETE_SUC = 1000;

  private static final int CANCEL_ACTIVE_SUC = 2000;

  private Context mContext;

  private LayoutInflater mInflater;

  // Held by reference, not copied, so removeItem and deleteActive change the caller's list too.
  private List<CommodityInfo> mCommoditys;

  private CommodityManagerActivity mActivity;

  // One queue per adapter, made in the constructor; requests added by deleteActive run on it until
  // stop is called.
  private RequestQueue mQueue;

  private final ImageDownloader imageDownloader;

  public CommodityManagerAdapter(Context context, List<CommodityInfo> list, CommodityManagerActivity activity) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mCommoditys = list;
    imageDownloader = ImageDownloader.getInstance(context);
    mActivity = activity;
    // Volley.newRequestQueue starts the queue's worker threads right away, which is why stop
    // exists.
    mQueue = Volley.newRequestQueue(context);
    new ImageLoader(mQueue, new BitmapCache());
  }

  // Stops the queue the constructor started, once the list drops this adapter or closes.
  public void stop() {
    mQueue.stop();
  }

  @Override
  public int getCount() {
    return mCommoditys.size();
  }

  @Override
  public Object getItem(int position) {
    return mCommoditys.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  // position must be in 0..size-1 or List.remove throws; notifyDataSetChanged then makes the list
  // redraw with the shifted rows.
  public void removeItem(int position) {
    mCommoditys.remove(position);
    this.notifyDataSetChanged();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.new_commodity_management_item, null);
      holder = new ViewHolder();
      holder.mSelectIv = (ImageView) convertView.findViewById(R.id.new_commodity_management_item_selected);
      holder.mTitleTv = (TextView) convertView.findViewById(R.id.new_commodity_management_name_txt);
      holder.mShowIv = (ImageView) convertView.findViewById(R.id.new_commodity_management_image);
      holder.mDescTv = (TextView) convertView.findViewById(R.id.new_commodity_management_Introduction_txt);
      holder.mPriceTv = (TextView) convertView.findViewById(R.id.new_commodity_management_Introduction_price_txt);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    final CommodityInfo ci = mCommoditys.get(position);
    // display turns on selection mode. The checkbox image is set from deleteFlag on each bind,
    // since a recycled row may still show the image of another record.
    if (ci.display) {
      holder.mSelectIv.setVisibility(View.VISIBLE);
      if (ci.deleteFlag) {
        holder.mSelectIv.setImageResource(R.drawable.azq_checkbox_pressed);
      } else {
        holder.mSelectIv.setImageResource(R.drawable.select);
      }
      final ViewHolder clickHolder = holder;
      // A new listener is set on each bind so it closes over the current record ci rather than the
      // one this recycled view showed before.
      holder.mSelectIv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          // The choice lives on the record, not the view, so it survives scrolling and recycling.
          ci.deleteFlag = !ci.deleteFlag;
          if (ci.deleteFlag) {
            clickHolder.mSelectIv.setImageResource(R.drawable.azq_checkbox_pressed);
          } else {
            clickHolder.mSelectIv.setImageResource(R.drawable.select);
          }
          if (mActivity != null && mActivity instanceof CommodityManagerActivity) {
            mActivity.refreshListView();
          }
        }
      });
    } else {
      // GONE also drops the checkbox's space, so rows outside selection mode lay out without it.
      holder.mSelectIv.setVisibility(View.GONE);
    }

    holder.mTitleTv.setText(ci.name);
    holder.mDescTv.setText(ci.comment);
    holder.mPriceTv.setText("￥" + ci.price);
    holder.mShowIv.setTag(position);
    String thumb_url = null;
    List<ImageInfo> photo_data = ci.photo_data;
    // Only the first photo's thumbnail is shown. With a null or empty photo list, no download is
    // started and the row's image is cleared.
    if (photo_data != null && photo_data.size() > 0) {
      thumb_url = photo_data.get(0).thumb_url;
      String big_url = photo_data.get(0).big_url;
    }
    if (thumb_url != null) {
      imageDownloader.download(thumb_url, holder.mShowIv);
    } else {
      // Without this, a recycled row would keep showing the picture of the record it held before.
      holder.mShowIv.setImageDrawable(null);
    }

    return convertView;
  }

  private class ViewHolder {
    ImageView mSelectIv;
    TextView mTitleTv;
    ImageView mShowIv;
    TextView mDescTv;
    TextView mPriceTv;
  }

  // Posts the id of the record at position as a form field. Only a non-null reply with status "1"
  // shows a toast and removes that position; any other reply or a network error leaves the list as
  // it is, errors being only printed.
  private void deleteActive(final int position) {
    Map<String, String> p = new HashMap<String, String>();
    p.put("id", mCommoditys.get(position).id);
    FastJsonRequest<BaseEntity> request = new FastJsonRequest<BaseEntity>(Request.Method.POST,
        "http://e.shop.example/api/activity/del", BaseEntity.class, p, new Response.Listener<BaseEntity>() {

          @Override
          public void onResponse(BaseEntity response) {
            if (response != null) {
              if ("1".equals(response.getStatus())) {
                Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                removeItem(position);
              }
            }
          }
        }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
          }
        });
    mQueue.add(request);

  }

  // Runs the callback right away on the calling thread.
  private void updateActive(Upate upate) {
    upate.update();
  }

  public interface Upate {

    void update();
  }

  // Memory cache for Volley's ImageLoader, keyed by URL and bounded by the bitmaps' byte size
  // rather than their count.
  public class BitmapCache implements ImageLoader.ImageCache {

    private LruCache<String, Bitmap> mCache;

    public BitmapCache() {
      // 10 MiB, measured in the units sizeOf returns.
      int maxSize = 10 * 1024 * 1024;
      mCache = new LruCache<String, Bitmap>(maxSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          // Bytes held by the pixel data. Example: a 200x200 ARGB_8888 bitmap has 800 row bytes,
          // so it counts 160,000 and about 65 such bitmaps fit before the least recently used is
          // evicted.
          return value.getRowBytes() * value.getHeight();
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

}
