/*
 * Posts one status-bar notification per sender and keeps each posted Notification in a map keyed
 * by the sender's uid, held by a single shared instance. show() either raises the count on the
 * stored notification and reposts it, or builds a new one with a custom RemoteViews layout and a
 * tap intent to SendActivity. show() must store context and sendEntity in fields before building,
 * because initializeNotification, initializeNotificationView and showNotification read them from
 * there. The NotificationManager is fetched lazily on the first new notification, so cancel() does
 * nothing before that.
 */
package com.solvonex.im.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.RemoteViews;

import com.solvonex.im.SendActivity;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.jiajumap.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Set;

public class Notice {
	private static final Notice notice = new Notice();
	private Context context;
	private NotificationManager notificationManager;
	private MessageEntity sendEntity;
	/**
	 * Maps a notification id (the sender uid) to the Notification last posted under it, so later
	 * messages reuse it.
	 */
	private HashMap<Integer, Notification> notificationMap = null;

	private Notice() {
		if (notificationMap == null) {
			notificationMap = new HashMap<Integer, Notification>();
		}
	}

	public static Notice getInstance() {
		return notice;
	}

	public void show(Context context, MessageEntity sendEntity) {
		Set<Integer> set = notificationMap.keySet();
		// The sender uid becomes the notification id, so every message from one sender lands in
		// the same notification.
		int notificationId = Integer.valueOf(sendEntity.userInfo.getUid());
		if (set.contains(notificationId)) {
			// Only the count changes on repost; the text and tap intent stay those of the first
			// message from this sender.
			notificationMap.get(notificationId).number++;
			notificationManager.notify(notificationId,
					notificationMap.get(notificationId));
		} else {
			// Must be set before initializeNotification, which uses context to look up the
			// NotificationManager.
			this.context = context;
			this.sendEntity = sendEntity;
			Notification notification = initializeNotification(context
					.getResources().getString(R.string.app_name),
					R.drawable.avator);
			notification.contentView = initializeNotificationView(sendEntity);
			showNotification(notificationId, notification);
		}
	}

	public void cancel(int notificationId) {
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
			if (notificationMap != null) {
				Set<Integer> set = notificationMap.keySet();
				if (set.contains(notificationId)) {
					notificationMap.remove(notificationId);
				}
			}
		}
	}

	private Notification initializeNotification(String tickertext,
			int statusBarImage) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification notification = new Notification(statusBarImage, tickertext,
				System.currentTimeMillis());
		return notification;
	}

	@SuppressLint("SimpleDateFormat")
	private RemoteViews initializeNotificationView(MessageEntity sendEntity) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		contentView.setTextViewText(R.id.notification_text_tiele,
				sendEntity.userInfo.getName());
		contentView.setTextViewText(R.id.notification_text_content,
				sendEntity.msg);
		contentView.setTextViewText(R.id.notification_text_time,
				new SimpleDateFormat("MM-dd HH:mm:ss")
						.format(sendEntity.timespan * 1000L));
		return contentView;
	}

	private void showNotification(int notificationId, Notification notification) {
		// The count starts at 1 here, and show() increments it for each further message from the
		// same sender.
		notification.number = 1;
		// Auto-cancel removes the notification on tap, but the map entry stays until cancel() is
		// called, so a later message reposts the stored object.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent intent = new Intent(context, SendActivity.class);
		intent.putExtra("sendEntity", sendEntity);
		intent.putExtra("num", 1);
		intent.putExtra("notificationId", notificationId);
		// A unique action makes each Intent distinct under Intent.filterEquals, so with request
		// code 0 and FLAG_UPDATE_CURRENT one sender's PendingIntent does not overwrite another's
		// extras.
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notificationManager.notify(notificationId, notification);
		// Stored after posting so the next show() for this uid takes the increment branch.
		notificationMap.put(notificationId, notification);
	}

}
