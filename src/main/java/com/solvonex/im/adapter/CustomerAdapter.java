/*
 * Feeds a list widget with one row per MessageEntity from a caller-owned list, showing avatar,
 * name, unread count, last message and time. Rows are inflated once and then reused through a
 * ViewHolder kept as the row's tag. Each bind resets the avatar and name before filling them, so a
 * reused row never keeps an earlier entry's values.
 */
package com.solvonex.im.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.view.CircleImageView;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.utils.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.List;

public class CustomerAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied; getCount and getItem read it directly, so its size sets the
	 * valid positions 0 to size-1.
	 */
	private List<MessageEntity> listData = null;
	private LayoutInflater layoutInflater = null;
	/**
	 * Shared instance from getInstance, used to fill the avatar view from the entry's avator
	 * value.
	 */
	private ImageDownloader imageDownloader;
	public CustomerAdapter(Context context, List<MessageEntity> listData){
		super();
		this.layoutInflater = LayoutInflater.from(context);
		this.listData = listData;
		imageDownloader = ImageDownloader.getInstance(context);
	}
	
	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public MessageEntity getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so an ID follows its row slot, not its message, when the
		// list changes.
		return position;
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder{
		CircleImageView avator_image;
		TextView name_txt;
		TextView num_txt;
		TextView time_txt;
		TextView msg_txt;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// holder stored as the tag; otherwise the holder is read back from the tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.customer_item, null);
			viewHolder = new ViewHolder();
			viewHolder.avator_image = (CircleImageView) convertView.findViewById(R.id.customer_item_avator_image);
			viewHolder.name_txt = (TextView) convertView.findViewById(R.id.customer_item_name_txt);
			viewHolder.num_txt = (TextView) convertView.findViewById(R.id.customer_item_prompt_txt);
			viewHolder.time_txt = (TextView) convertView.findViewById(R.id.customer_item_time_txt);
			viewHolder.msg_txt = (TextView) convertView.findViewById(R.id.customer_item_msg_txt);
			convertView.setTag(viewHolder);
		} else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MessageEntity sendEntity = getItem(position);
		// Default avatar, cleared tag and empty name come first because a reused row would
		// otherwise keep the previous entry's avatar or name whenever this entry has no userInfo
		// or has null fields.
		viewHolder.avator_image.setImageResource(R.drawable.avator);
		viewHolder.avator_image.setTag(null);
		viewHolder.name_txt.setText("");
		if(sendEntity.userInfo != null){
			if(sendEntity.userInfo.getAvator()!=null){
				imageDownloader.download(sendEntity.userInfo.getAvator(), viewHolder.avator_image);
			}
			if(sendEntity.userInfo.getName()!=null){
				viewHolder.name_txt.setText(sendEntity.userInfo.getName());
			}
			
		}
		// Unread badge: num 3 shows "3", while zero or a negative count hides it with GONE so it
		// takes no space.
		if(sendEntity.num>0){
			viewHolder.num_txt.setVisibility(View.VISIBLE);
			viewHolder.num_txt.setText(String.valueOf(sendEntity.num));
		}else{
			viewHolder.num_txt.setVisibility(View.GONE);
		}
		viewHolder.msg_txt.setText(sendEntity.msg);
		Log.d("CESHI", "sendEntity.timespan:"+sendEntity.timespan);
		// timespan is multiplied by 1000, so it is read as seconds since the epoch; for example 60
		// becomes 60000 ms and is shown as month-day hour:minute:second in the device's default
		// time zone.
		viewHolder.time_txt.setText(new SimpleDateFormat("MM-dd HH:mm:ss").format(sendEntity.timespan*1000));
		
		return convertView;
	}

}
