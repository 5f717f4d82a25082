/*
 * Binds per-date store statistics (date, visits, users) to list rows, keeping the three TextViews
 * in a ViewHolder on the row's tag so recycled rows skip the lookups.
 */
package com.solvonex.jiajumap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.entity.StoreCountEntity;

import java.util.List;

public class StoreCountAdapter extends BaseAdapter {

  private LayoutInflater mInflater;

  /**
   * Held by reference; removeItem also shortens the caller's list.
   */
  private List<StoreCountEntity.ItemData> mCountItems;

  public StoreCountAdapter(Context context, List<StoreCountEntity.ItemData> list) {
    mInflater = LayoutInflater.from(context);
    mCountItems = list;
  }

  @Override
  public int getCount() {
    return mCountItems.size();
  }

  @Override
  public Object getItem(int position) {
    return mCountItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * position must be within 0..size-1 or List.remove throws; the notify redraws the shifted rows.
   */
  public void removeItem(int position) {
    mCountItems.remove(position);
    this.notifyDataSetChanged();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.view_item_store_count, null);
      holder = new ViewHolder();
      holder.mDateTv = (TextView) convertView.findViewById(R.id.store_count_item_date_tv);
      holder.mVisitCountTv = (TextView) convertView.findViewById(R.id.store_count_item_visits_tv);
      holder.mUserCountTv = (TextView) convertView.findViewById(R.id.store_count_item_user_tv);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // Each bind rewrites all three fields, so a recycled row shows nothing from its previous item.
    holder.mVisitCountTv.setText(mCountItems.get(position).getVisits());
    holder.mDateTv.setText(mCountItems.get(position).getDate());
    holder.mUserCountTv.setText(mCountItems.get(position).getUserCount());

    return convertView;
  }

  private class ViewHolder {
    TextView mDateTv;
    TextView mVisitCountTv;
    TextView mUserCountTv;
  }
}
