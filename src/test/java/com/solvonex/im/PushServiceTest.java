/*
 * Tests the merchant's push service against the stub broker and server. It covers a message sent
 * while the merchant was offline, fetched and filled in after login. It also checks how a topic's
 * last segment yields the item type and id. Finally, it checks that a newly created service brings
 * back the process-wide MQTT client after that client lost its connection.
 */
package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.mqtt.MainMQTT;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.stub.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PushServiceTest extends ChatCase {

    @Test
    public void customerMessageArrivesThroughBroker() throws Exception {
        // sent before the merchant is online: /afanty/offlines brings it once subscribed
        String mid = customerSends("这张餐桌还有货吗", "2", "101");
        startPush();
        MessageEntity se = awaitQueued(1);
        assertEquals("2001", se.guid);
        assertEquals("这张餐桌还有货吗", se.msg);
        assertEquals("实木餐桌", se.commodityInfo.name);
        assertEquals("张顾客", se.userInfo.getName());
        // The queued entity and the sender's first log entry are the same object.
        assertEquals(se, JApplication.msgLogMap.get("2001").get(0));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.solvonex.im.receverMsg".equals(i.getAction())));
        // Once the stub server reports the mid as delivered, each of the four calls made while
        // handling the message is checked to have used HTTPS.
        Wait.until(() -> StubServer.delivered(mid));
        for (String path : new String[] { "/afanty/offlines", "/city/item/info", "/afanty/accountinfo", "/afanty/received" }) {
            assertTrue(path, StubServer.overHttps(path));
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        stopPush();
        // Stopping is asynchronous; this MQTT log line shows the disconnect callback ran.
        Wait.until(() -> ShadowLog.getLogsForTag("MQTT").stream().anyMatch(l -> l.msg.equals("disconnect onSuccess")));
    }

    @Test
    public void topicGivesTypeLengthAndId() throws Exception {
        JApplication.UID = "1001";
        JApplication.Z_KEY = "zk1001a7f3";
        JApplication.Z_TICKET = "zt1001c94e";
        PushService.actionStart(app());
        // Created but given no start command; the listener is fed directly.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // etype 1 with shop id "1"; etype 2 whose length 03 cuts the id at 101
        service.listener.onPublish(new UTF8Buffer("afanty/msg/1001/2001/71/1700000000/1011"),
                new Buffer("看看店".getBytes("UTF-8")), () -> { });
        // After afanty/msg the segments are receiver, sender, mid, timespan and a tail. The tail
        // is one type digit, two length digits, then that many id characters. 1011 gives type 1,
        // length 01, id 1. 20310199 gives type 2, length 03, id 101, and the trailing 99 is
        // ignored. The empty lambda stands for the ack.
        service.listener.onPublish(new UTF8Buffer("afanty/msg/1001/2001/72/1700000060/20310199"),
                new Buffer("看看桌".getBytes("UTF-8")), () -> { });
        Wait.until(() -> JApplication.messageQueen.size() == 2);
        for (MessageEntity se : JApplication.messageQueen) {
            // No queue order is relied on; each entry is matched by its mid.
            boolean shop = se.mid.equals("71");
            assertEquals(shop ? 1700000000L : 1700000060L, se.timespan);
            assertEquals(shop ? "1" : "101", se.eid);
            assertEquals(shop ? "木语家居旗舰店" : "实木餐桌", shop ? se.storeInfo.getName() : se.commodityInfo.name);
        }
    }

    @Test
    public void serviceCreatedAgainBringsBackTheClient() throws Exception {
        customerSends("第一条", "2", "101");
        startPush();
        awaitQueued(1);
        CountDownLatch lost = new CountDownLatch(1);
        // Disconnecting the shared client directly simulates a lost connection; the latch waits up
        // to 10 s for the disconnect to finish.
        MainMQTT.callbackConnection.disconnect(new Callback<Void>() {
            public void onSuccess(Void v) {
                lost.countDown();
            }

            public void onFailure(Throwable value) {
            }
        });
        assertTrue(lost.await(10, TimeUnit.SECONDS));
        customerSends("第二条", "2", "101");
        // the system creates the service again while the process keeps the client
        Robolectric.buildService(PushService.class, new Intent(app(), PushService.class).setAction(".START"))
                .create().startCommand(0, 1);
        // The second message arrives only if the newly created service reconnects the existing
        // client.
        assertEquals("第二条", awaitQueued(2).msg);
    }
}
