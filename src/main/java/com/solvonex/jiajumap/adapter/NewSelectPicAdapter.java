/*
 * Shows picture thumbnails in a three-column GridView whose last cell is an add button: tapping it
 * calls the OnClickSelectPicListener, while tapping any other cell puts the big-URL list and the
 * tapped position on JApplication and opens PictureViewActivity. Instead of recycling, one view
 * per position is inflated once, kept in holderlist and found again through index. Thumbnails
 * whose address starts with "http" come through ImageDownloader, others through PicUtil, and
 * results are cached in bitmaps by position. With createFlag only the first cell shows;
 * setEditable decides whether delete buttons appear.
 */
package com.solvonex.jiajumap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.activity.PictureViewActivity;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.utils.ImageDownloader;
import com.solvonex.jiajumap.utils.ImgCallBack;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.utils.PicUtil;

import java.util.ArrayList;
import java.util.List;

public class NewSelectPicAdapter extends BaseAdapter {

  private boolean mEditable;
  Context mContext;
  List<String> data;
  OnItemClickClass onItemClickClass;
  /**
   * Per-position bitmap cache. notifyDataSetChanged replaces it with an empty array of the current
   * size, so each such call forces the images to reload.
   */
  public Bitmap[] bitmaps;
  PicUtil util; // 自定义图片加载管理类
  List<View> holderlist; // 存储图片试图的集合
  private OnClickSelectPicListener mSlctPicListener;
  private int index = -1; // 指示该集合中的哪个试图已经创建
  private GridView shopGridView;
  private List<String> bigUrlList;
  private boolean createFlag;
  /**
   * Optional list parallel to data; a delete removes the same position from it.
   */
  private List<String> mImgMd5s;
  private ImageDownloader imageDownloader;

  /**
   * 
   * @param context
   * @param data 存储图片地址(或者Uri)
   * @param onItemClickClass 图片点击回掉接口
   * @param shopGridView //父控件 GridView
   * @param flag //为true时只显示第一项
   */
  public NewSelectPicAdapter(Context context, List<String> data, List<String> thumbUrlList,
      OnItemClickClass onItemClickClass, GridView shopGridView, boolean flag) {
    createFlag = flag;
    mContext = context;
    this.bigUrlList = data;
    this.data = thumbUrlList;
    this.onItemClickClass = onItemClickClass;
    this.shopGridView = shopGridView;
    // Sized from the big-URL list while positions come from the thumbnail list, so the two lists
    // must have the same length.
    bitmaps = new Bitmap[data.size()];
    util = new PicUtil(context);
    holderlist = new ArrayList<View>();
    imageDownloader = ImageDownloader.getInstance(context);
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public Object getItem(int position) {
    return data.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  @SuppressLint("NewApi")
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    Holder holder;
    View v;
    // holderlist.get(position) matches only when new positions arrive in ascending order with none
    // skipped, so the list's n-th view belongs to position n. Example: with index -1, getView(0)
    // inflates and sets index 0; a later getView(0) reuses that view.
    if (position == index || position < index) // 表明该 position 的view已经创建过
    {
      holder = (Holder) holderlist.get(position).getTag();
      v = holderlist.get(position);
    } else {
      index = position; // 还没有创建的标记下
      v = LayoutInflater.from(mContext).inflate(R.layout.select_pic_item, null);
      holder = new Holder();
      holder.imageView = (ImageView) v.findViewById(R.id.imageView1);
      holder.del = (ImageView) v.findViewById(R.id.del);
      v.setTag(holder);
      holderlist.add(v);
    }
    holder.del.setVisibility(View.VISIBLE);
    // Checked before the last-cell case, so with createFlag even the add cell is hidden when it
    // isn't position 0.
    if (createFlag && position > 0) {
      v.setVisibility(View.GONE);
    } else if (position == getCount() - 1) {
      v.setVisibility(View.VISIBLE);
      holder.imageView.setImageResource(R.drawable.azq_btn_select_pic); // +号 代表 添加图片
      holder.del.setVisibility(View.GONE);
    } else {
      v.setVisibility(View.VISIBLE);
      if (bitmaps[position] == null) {
        String imageUrl = data.get(position);
        Logger.d(mContext, "imageUrl" + imageUrl);
        if (isHttpStart(imageUrl)) {
          // The downloader's return value is kept; when non-null, the next bind takes the cached
          // branch and skips the download.
          bitmaps[position] = imageDownloader.download(imageUrl, holder.imageView);
        } else {
          util.imgExcute(holder.imageView, new ImgClallBackLisner(position), imageUrl);
        }
      } else {
        holder.imageView.setImageBitmap(bitmaps[position]);
      }
    }
    v.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (position == getCount() - 1) {
          if (mSlctPicListener != null) {
            mSlctPicListener.onClick();
          }
        } else {
          Intent intent = new Intent(mContext, PictureViewActivity.class);
          // The list and index go through static fields on JApplication rather than Intent extras.
          JApplication.pictrueList = bigUrlList;
          JApplication.pictrueSelectIdx = position;
          mContext.startActivity(intent);
        }
      }
    });
    holder.del.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removes the same index from each parallel list so they stay aligned;
        // notifyDataSetChanged then drops all cached bitmaps, so the shifted cells reload.
        if (mImgMd5s != null) {
          mImgMd5s.remove(position);
        }
        data.remove(position);
        bigUrlList.remove(position);
        bitmaps[position] = null;
        notifyDataSetChanged();
      }
    });
    // 动态设置每项布局的宽高
    int width_total = parent.getWidth(); // adapter 的宽
    int verticalSpacing = shopGridView.getVerticalSpacing();// gridview 间距
    // Example: parent width 1080 and spacing 15 give (1080 - 15) / 3 = 355, so each cell is a 355
    // by 355 square.
    int width = (width_total - verticalSpacing) / 3; // 确定每行3个
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width);
    v.setLayoutParams(params);
    // These visibility rules run last and override the ones above. When not editable the add cell
    // is INVISIBLE, so it keeps its grid slot but can't be seen.
    if (mEditable) {
      holder.del.setVisibility(View.VISIBLE);
      if (position == getCount() - 1) {
        v.setVisibility(View.VISIBLE);
        holder.del.setVisibility(View.INVISIBLE);
      }
      if (createFlag && position > 0) {
        v.setVisibility(View.GONE);
      }
    } else {
      holder.del.setVisibility(View.INVISIBLE);
      if (position == getCount() - 1) {
        v.setVisibility(View.INVISIBLE);
        holder.del.setVisibility(View.INVISIBLE);
      }
    }
    return v;
  }

  boolean isHttpStart(String url) {
    // True only for strings longer than four characters that begin with lowercase "http", which
    // also covers "https".
    return url.length() > 4 && url.substring(0, 4).equals("http");
  }

  class Holder {
    public ImageView del;
    ImageView imageView;
  }

  /**
   * Forwards a click with its stored position and checkbox to onItemClickClass, doing nothing if
   * data or the listener is null.
   */
  class OnPhotoClick implements View.OnClickListener {
    int position;
    CheckBox checkBox;

    public OnPhotoClick(int position, CheckBox checkBox) {
      this.position = position;
      this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
      if (data != null && onItemClickClass != null) {
        onItemClickClass.OnItemClick(v, position, checkBox);
      }
    }
  }

  public interface OnItemClickClass {
    public void OnItemClick(View v, int Position, CheckBox checkBox);
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // A new array, not a cleared one, so ImgClallBackLisner instances made before this call hold a
    // different array and drop their results.
    bitmaps = new Bitmap[data.size()];
  }

  public void setImgMd5s(List<String> imgMd5s) {
    this.mImgMd5s = imgMd5s;
  }

  public class ImgClallBackLisner implements ImgCallBack {
    int num;
    /**
     * Captures the array in use when the load starts, for the identity check in resultImgCall.
     */
    Bitmap[] cache = bitmaps;

    public ImgClallBackLisner(int num) {
      this.num = num;
    }

    @Override
    public void resultImgCall(ImageView imageView, Bitmap bitmap) {
      // num is the position captured when the load started. A change since then reallocated
      // bitmaps and may have shifted the positions, so the result is dropped.
      if (cache != bitmaps) {
        return;
      }
      bitmaps[num] = bitmap;
      imageView.setImageBitmap(bitmap);

    }

  }

  public void recycle() {
  }

  public void setOnCLickSlctPicListener(OnClickSelectPicListener l) {
    this.mSlctPicListener = l;
  }

  public interface OnClickSelectPicListener {
    public void onClick();
  }

  public void setEditable(boolean mEditable) {
    this.mEditable = mEditable;
  }
}
