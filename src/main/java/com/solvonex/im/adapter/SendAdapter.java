/*
 * Binds a conversation's messages to list rows, choosing per entry between a text bubble and a
 * store or commodity card. For text, the sender guid is compared with the logged-in uid: own
 * messages appear on the right with their avatar and a send-state icon, others on the left with
 * the other party's avatar. A failed own message gets a click handler that calls
 * SendActivity.requestSend to send it again. Rows are reused through a ViewHolder tag, and each
 * branch switches both outer layouts so a reused row shows the right one.
 */
package com.solvonex.im.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonex.im.SendActivity;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.view.CircleImageView;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.network.NetworkUtil;
import com.solvonex.jiajumap.utils.ImageDownloader;

import java.util.LinkedList;

public class SendAdapter extends BaseAdapter {

	/**
	 * The caller's list, held by reference; a position indexes it directly.
	 */
	private LinkedList<MessageEntity> listData = null;
	private LayoutInflater layoutInflater = null;
	private ImageDownloader imageDownloader;
	/**
	 * Used for the network check before downloads and, in the retry handler, to reach SendActivity
	 * when the adapter was built with one.
	 */
	private Context context;
	public SendAdapter(Context context, LinkedList<MessageEntity> listData){
		super();
		this.context = context;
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
		return position;
	}
	
	/**
	 * Holds both the bubble views and the card views because one row layout carries both and
	 * getView shows one group at a time.
	 */
	class ViewHolder{
		RelativeLayout send_item_layout;
		CircleImageView avator_to_image;
		CircleImageView avator_from_image;
		TextView content_txt;
		ImageView send_item_to_re_send;
		TextView send_item_content_txt1;
		ImageView send_commodity_image;
		TextView send_commodity_txt;
		RelativeLayout send_commodity_layout;
	}
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder viewHolder;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.send_item, null);
			viewHolder = new ViewHolder();
			viewHolder.send_item_layout = ((RelativeLayout)convertView.findViewById(R.id.send_item_layout));
			viewHolder.avator_from_image = (CircleImageView) convertView.findViewById(R.id.send_item_from_avator_image);
			viewHolder.avator_to_image = (CircleImageView) convertView.findViewById(R.id.send_item_to_avator_image);
			viewHolder.content_txt = (TextView) convertView.findViewById(R.id.send_item_content_txt);
			viewHolder.send_item_to_re_send = (ImageView) convertView.findViewById(R.id.send_item_to_re_send);
			viewHolder.send_item_content_txt1 = (TextView) convertView.findViewById(R.id.send_item_content_txt1);
			viewHolder.send_commodity_layout = ((RelativeLayout)convertView.findViewById(R.id.send_commodity_layout));
			viewHolder.send_commodity_image = (ImageView) convertView.findViewById(R.id.send_commodity_image);
			viewHolder.send_commodity_txt = (TextView) convertView.findViewById(R.id.send_commodity_txt);
			convertView.setTag(viewHolder);
		} else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MessageEntity sendEntity = getItem(position);
		// addFlag true draws a text bubble; false draws a card for the store or commodity linked
		// to the message.
		if(sendEntity.addFlag){
			viewHolder.send_item_layout.setVisibility(View.VISIBLE);;
			viewHolder.send_commodity_layout.setVisibility(View.GONE);
			// The first user of the current IM login is taken as the local user; an entry whose
			// guid equals this uid is the local user's own message and goes on the right.
			final String uid = JApplication.imLoginEntity.getUser(0).getUid();
			if(uid.equals(sendEntity.guid)){
				viewHolder.avator_to_image.setVisibility(View.VISIBLE);
				viewHolder.content_txt.setVisibility(View.VISIBLE);
				viewHolder.avator_from_image.setVisibility(View.GONE);
				viewHolder.send_item_content_txt1.setVisibility(View.GONE);
				viewHolder.content_txt.setBackgroundResource(R.drawable.bubble_right);
				viewHolder.content_txt.setText(sendEntity.msg);
				// Avatars are downloaded only when NetworkUtil reports a network; otherwise no
				// download is started.
				if(NetworkUtil.isNetWork(context)){
					imageDownloader.download(sendEntity.avator, viewHolder.avator_to_image);
				}
				// Only own messages get a send-state icon, chosen from sendFlag.
				sendState(viewHolder, sendEntity,position);
			}else{
				viewHolder.avator_from_image.setVisibility(View.VISIBLE);
				viewHolder.send_item_content_txt1.setVisibility(View.VISIBLE);
				viewHolder.avator_to_image.setVisibility(View.GONE);
				viewHolder.content_txt.setVisibility(View.GONE);
				// Received messages never show the state icon, so it is hidden here in case a
				// reused row had it visible.
				viewHolder.send_item_to_re_send.setVisibility(View.GONE);
				viewHolder.send_item_content_txt1.setBackgroundResource(R.drawable.bubble_left);
				viewHolder.send_item_content_txt1.setText(sendEntity.msg);
				if(NetworkUtil.isNetWork(context)){
					if(sendEntity.userInfo!=null){
						imageDownloader.download(sendEntity.userInfo.getAvator(), viewHolder.avator_from_image);
					}
					
				}
			}
		}else{
			viewHolder.send_item_layout.setVisibility(View.GONE);;
			viewHolder.send_commodity_layout.setVisibility(View.VISIBLE);
			// etype "1" selects the store card; any other value, null included, selects the
			// commodity card.
			if("1".equals(sendEntity.etype)){
				if(sendEntity.storeInfo != null){
					viewHolder.send_commodity_txt.setText("店铺："+sendEntity.storeInfo.getName());
					// Only the first store photo is loaded, and only when the list is non-empty,
					// its first item is non-null and a network is available.
					if(sendEntity.storeInfo.getPhoto().size()>0&&sendEntity.storeInfo.getPhoto().get(0)!=null&&NetworkUtil.isNetWork(context)){
						imageDownloader.download(sendEntity.storeInfo.getPhoto().get(0), viewHolder.send_commodity_image);
					}
				}
			}else{
				if(sendEntity.commodityInfo != null){
					viewHolder.send_commodity_txt.setText("商品："+sendEntity.commodityInfo.name);
					// Same rule for commodities: the first photo's big_url is loaded only when
					// photo_data is non-null and non-empty and a network is available.
					if(sendEntity.commodityInfo.photo_data!=null&&sendEntity.commodityInfo.photo_data.size()>0&&NetworkUtil.isNetWork(context)){
						imageDownloader.download(sendEntity.commodityInfo.photo_data.get(0).big_url, viewHolder.send_commodity_image);
					}
				}
			}
		}
		
		
		return convertView;
	}
	
	/**
	 * Maps sendFlag to the state icon: 1 shows one icon with no click action, -1 shows another
	 * with a retry action, and 0 or any other value hides it.
	 */
	private void sendState(final ViewHolder viewHolder, final MessageEntity sendEntity,final int position){
		switch (sendEntity.sendFlag) {
		case 1:
			viewHolder.send_item_to_re_send.setVisibility(View.VISIBLE);
			viewHolder.send_item_to_re_send.setImageResource(R.drawable.gqa);
			// Clearing the listener matters because a reused row may still hold the retry handler
			// set in the -1 case.
			viewHolder.send_item_to_re_send.setOnClickListener(null);
			break;
		case 0:
			viewHolder.send_item_to_re_send.setVisibility(View.GONE);
			break;
		case -1:
			viewHolder.send_item_to_re_send.setVisibility(View.VISIBLE);
			viewHolder.send_item_to_re_send.setImageResource(R.drawable.goh);
			// The handler captures this entry and its position; a click sends id, msg, etype and
			// eid again with false and the position, then swaps the icon at once without waiting
			// for the outcome.
			viewHolder.send_item_to_re_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// When the context is not a SendActivity the click does nothing.
					if(context instanceof SendActivity){
						((SendActivity)context).requestSend(sendEntity.id, sendEntity.msg, sendEntity.etype, sendEntity.eid, false, position);
						viewHolder.send_item_to_re_send.setImageResource(R.drawable.gpf);
					}
				}
			});
			break;
		default:
			viewHolder.send_item_to_re_send.setVisibility(View.GONE);
			break;
		}
	}
}
