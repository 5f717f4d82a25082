/*
 * Exercises the merchant's conversation list, built from the static message queue and log. It
 * covers live updates from the push service, a tap that opens the chat screen with the unread
 * count, and the swipe menu that deletes a conversation. It also covers avatar reset in recycled
 * rows. Helpers find a sender's row by scanning names, read its unread badge, and feed raw touch
 * events to the list.
 */
package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.view.CircleImageView;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends ChatCase {

    @Test
    public void listShowsConversationsAndSwipeDeletesOne() throws Exception {
        customerSends("在吗", "2", "101");
        startPush();
        MessageEntity first = awaitQueued(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_contact_list);
        View row = row(list, 0);
        assertEquals("张顾客", shown(row, R.id.customer_item_name_txt));
        assertEquals("在吗", shown(row, R.id.customer_item_msg_txt));
        assertEquals("1", shown(row, R.id.customer_item_prompt_txt));
        // timespan is in seconds, so it is multiplied by 1000 before formatting as the row's time.
        assertEquals(new SimpleDateFormat("MM-dd HH:mm:ss").format(first.timespan * 1000),
                shown(row, R.id.customer_item_time_txt));
        assertTrue(row.findViewById(R.id.customer_item_avator_image) instanceof CircleImageView);

        // a new message updates the row live
        customerSends("还在吗", "2", "101");
        // The same sender keeps one row: its badge rises to 2 while the row count stays 1.
        Wait.until(() -> "2".equals(shown(row(list, 0), R.id.customer_item_prompt_txt)));
        assertEquals(1, list.getCount());
        assertEquals("还在吗", shown(row(list, 0), R.id.customer_item_msg_txt));

        // a plain tap opens the conversation with its unread count
        int y = list.getChildAt(0).getHeight() / 2;
        // A down and an up at the same point, half way down the first row, make a plain tap;
        // idling 200 ms lets the list's delayed click run.
        touch(list, MotionEvent.ACTION_DOWN, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("num", 0));

        // sliding the row left past half its menu opens 删除, which removes the conversation everywhere
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        // Moving from x 300 to 250 and then to 180 drags the row 120 pixels left in two steps.
        // Idling 300 ms after the up lets the menu settle open.
        touch(list, MotionEvent.ACTION_MOVE, 250, y);
        touch(list, MotionEvent.ACTION_MOVE, 180, y);
        touch(list, MotionEvent.ACTION_UP, 180, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The menu is the row's second child, and its first child is the delete label.
        TextView delete = (TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertEquals("删除", delete.getText().toString());
        int[] at = new int[2];
        delete.getLocationOnScreen(at);
        // A left edge inside the list's width means the menu has slid into view.
        assertTrue(at[0] < list.getWidth());
        delete.performClick();
        assertEquals(0, list.getCount());
        assertFalse(JApplication.msgLogMap.containsKey("2001"));
        assertTrue(JApplication.messageQueen.isEmpty());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void unreadCountsFollowTheQueue() {
        // Two messages from one sender and one from another give two rows.
        queued("2001", "张顾客", "在吗");
        queued("2001", "张顾客", "还在吗");
        queued("1002", "李新户", "你好");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = home.get().findViewById(R.id.home_contact_list);
        assertEquals("2", unread(list, "张顾客"));
        assertEquals("1", unread(list, "李新户"));
        // the row sums up with the last message; the log keeps the first one's text
        assertEquals("还在吗", shown(row(list, position(list, "张顾客")), R.id.customer_item_msg_txt));
        assertEquals("在吗", JApplication.msgLogMap.get("2001").get(0).msg);

        // opening one conversation drains that sender's messages from the queue, and only them
        shadowOf(list).performItemClick(position(list, "张顾客"));
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // The chat screen runs on the parcelled intent through to destroy. Only then are the
        // opened sender's two entries expected gone, leaving one entry in the queue.
        Robolectric.buildActivity(SendActivity.class, parcel(open)).setup().pause().stop().destroy();
        assertEquals(1, JApplication.messageQueen.size());
        // Restarting the home screen makes it rebuild the list; the drained sender's badge is then
        // hidden, so unread gives null.
        home.pause().stop().restart().resume();
        assertNull(unread(list, "张顾客"));
        assertEquals("1", unread(list, "李新户"));

        // two messages from a new sender while the list is open: each keeps its own text
        MessageEntity hello = queued("1003", "王新客", "在不在");
        queued("1003", "王新客", "想看沙发");
        // This is the same broadcast the push service sends for new messages; idling delivers it
        // to the open list.
        app().sendBroadcast(new Intent("com.solvonex.im.receverMsg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", unread(list, "王新客"));
        // The first entity's text must stay as it was queued, not be overwritten by the second.
        assertEquals("在不在", hello.msg);
    }

    @Test
    public void reusedRowShowsNoPictureOfTheLastSender() {
        MessageEntity known = queued("2001", "张顾客", "在吗");
        known.userInfo = known.userInfo.toBuilder().setAvator("http://e.host.example/images/avatar-2001.png").build();
        queued("1002", "李新户", "你好");
        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.home_contact_list);
        View v = row(list, position(list, "张顾客"));
        ImageView face = v.findViewById(R.id.customer_item_avator_image);
        // Waits until the sender's picture has replaced the default avatar.
        Wait.until(() -> shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.avator);
        // Rebinding the same view for a sender without a picture must put the default avatar back.
        list.getAdapter().getView(position(list, "李新户"), v, list);
        assertEquals(R.drawable.avator, shadowOf(face.getDrawable()).getCreatedFromResId());
    }

    private static String unread(ListView list, String name) {
        return shown(row(list, position(list, name)), R.id.customer_item_prompt_txt);
    }

    /**
     * Scans rows from 0 by name, so the name must be on the list.
     */
    private static int position(ListView list, String name) {
        int i = 0;
        while (!name.equals(shown(row(list, i), R.id.customer_item_name_txt))) {
            i++;
        }
        return i;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now; the event is recycled once it has been
        // dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
