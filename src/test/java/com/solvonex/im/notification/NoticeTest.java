/*
 * Checks that two messages from sender 101 with push running give one notification, not two, whose
 * number counts them, and that opening SendActivity from its content intent titles the screen with
 * that customer and cancels the notification. Push starts between the two sends, and awaitQueued
 * is called after each send so both messages are handled before the assertions.
 */
package com.solvonex.im.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solvonex.im.ChatCase;
import com.solvonex.im.SendActivity;
import com.solvonex.jiajumap.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NoticeTest extends ChatCase {

    @Test
    public void oneNotificationPerSenderCountsUpAndOpensConversation() throws Exception {
        customerSends("你好", "2", "101");
        startPush();
        awaitQueued(1);
        customerSends("这款有优惠吗", "2", "101");
        awaitQueued(2);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages come from the same sender, so they share one notification; 2001 is the id
        // it is posted under, and its number 2 is one per message.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(2001);
        assertEquals(2, n.number);

        // The intent saved in the content PendingIntent is what a tap would deliver, so the
        // activity is built from it after passing it through parcel.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        SendActivity send = Robolectric.buildActivity(SendActivity.class, parcel(tapped)).setup().get();
        assertEquals("张顾客", ((TextView) send.findViewById(R.id.title_tv)).getText().toString());
        // Opening the conversation removes the notification, leaving the manager with none.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
