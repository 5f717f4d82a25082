package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.solvonex.im.entity.MessageEntity;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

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
    public void customerMessageArrivesThroughBroker() throws Exception {
        String mid = ChatSteps.customerSends("这张餐桌还有货吗", "2", "101");
        push = ChatSteps.startPush();

        MessageEntity se = ChatSteps.awaitQueued(1);
        assertEquals("1001", se.id);
        assertEquals("2001", se.guid);
        assertEquals(mid, se.mid);
        assertEquals("这张餐桌还有货吗", se.msg);
        assertEquals("实木餐桌", se.commodityInfo.name);
        assertEquals("张顾客", se.userInfo.getName());
        assertEquals(se, JApplication.msgLogMap.get("2001").get(0));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.solvonex.im.receverMsg".equals(i.getAction())));
        Wait.until(() -> StubServer.delivered(mid));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        ChatSteps.stopPush(push);
        push = null;
        Wait.until(() -> ShadowLog.getLogsForTag("MQTT").stream().anyMatch(l -> l.msg.equals("disconnect onSuccess")));
    }
}
