package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.view.CircleImageView;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.stub.StubServer;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ServiceController<PushService> push;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        ChatSteps.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (push != null) {
            ChatSteps.stopPush(push);
        }
        ChatSteps.reset();
    }

    @Test
    public void listShowsConversationsAndSwipeDeletesOne() throws Exception {
        ChatSteps.customerSends("在吗", "2", "101");
        push = ChatSteps.startPush();
        MessageEntity first = ChatSteps.awaitQueued(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_contact_list);

        View row = ChatSteps.row(list, 0);
        assertEquals("张顾客", text(row, R.id.customer_item_name_txt));
        assertEquals("在吗", text(row, R.id.customer_item_msg_txt));
        assertEquals("1", text(row, R.id.customer_item_prompt_txt));
        assertEquals(new SimpleDateFormat("MM-dd HH:mm:ss").format(first.timespan * 1000),
                text(row, R.id.customer_item_time_txt));
        assertTrue(row.findViewById(R.id.customer_item_avator_image) instanceof CircleImageView);

        // a new message updates the row live
        ChatSteps.customerSends("还在吗", "2", "101");
        ChatSteps.awaitQueued(2);
        Wait.until(() -> "2".equals(text(ChatSteps.row(list, 0), R.id.customer_item_prompt_txt)));
        assertEquals(1, list.getCount());
        assertEquals("还在吗", text(ChatSteps.row(list, 0), R.id.customer_item_msg_txt));

        // a plain tap opens the conversation with its unread count
        int y = list.getChildAt(0).getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("num", 0));

        // sliding the row left shows its menu; 删除 removes the conversation everywhere
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 250, y);
        touch(list, MotionEvent.ACTION_MOVE, 180, y);
        touch(list, MotionEvent.ACTION_UP, 180, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View delete = ChatSteps.withText(list.getChildAt(0), "删除");
        int[] at = new int[2];
        delete.getLocationOnScreen(at);
        assertTrue(at[0] < list.getWidth());
        assertTrue(delete.performClick());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getCount());
        assertFalse(JApplication.msgLogMap.containsKey("2001"));
        assertTrue(JApplication.messageQueen.isEmpty());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
