/*
 * Base for the chat tests under Robolectric. Each test starts with the stub server running and
 * reset and the app's static chat state cleared. It ends by stopping any push service it started,
 * then clearing that state again. Helpers act for both sides: merchant 1001 through the real
 * screens and service, and customer 2001 over plain HTTP and MQTT. Others seed the message queue
 * directly, read list rows, capture Volley requests before they reach the network, and deliver
 * chosen replies on the main thread.
 */
package com.solvonex.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.notification.Notice;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.stub.StubServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the chat tests share: the merchant's push service, the customer's side, clean statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatCase {

    protected ServiceController<PushService> push;

    @Before
    public void startClean() throws Exception {
        StubServer.start();
        StubServer.reset();
        resetStatics();
    }

    @After
    public void stopAndClean() throws Exception {
        if (push != null) {
            stopPush();
        }
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        JApplication.messageQueen.clear();
        JApplication.msgLogMap = new HashMap<String, ArrayList<MessageEntity>>();
        JApplication.imLoginEntity = null;
        JApplication.UID = null;
        JApplication.Z_KEY = null;
        JApplication.Z_TICKET = null;
        // The notification singleton lives across tests, so reflection sets its private manager
        // back to null and empties its private map; each test then starts with no notifications
        // tracked.
        Field nm = Notice.class.getDeclaredField("notificationManager");
        nm.setAccessible(true);
        nm.set(Notice.getInstance(), null);
        Field map = Notice.class.getDeclaredField("notificationMap");
        map.setAccessible(true);
        ((HashMap<?, ?>) map.get(Notice.getInstance())).clear();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Merchant 1001 logged in; the home screen's /afanty/login starts the push service, run as a device would. */
    protected void startPush() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "i8-device");
        JApplication.UID = "1001";
        JApplication.Z_KEY = "zk1001a7f3";
        JApplication.Z_TICKET = "zt1001c94e";
        Robolectric.buildActivity(com.solvonex.jiajumap.activity.HomeActivity.class).setup();
        // Only after the login reply sets the login entity is the next started-service intent
        // taken and run with start id 1.
        Wait.until(() -> JApplication.imLoginEntity != null);
        push = Robolectric.buildService(PushService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    protected void stopPush() {
        // Sends the .STOP action through the same controller with the next start id, then drops
        // the reference so stopAndClean does not stop the service a second time.
        push.withIntent(new Intent(app(), PushService.class).setAction(".STOP")).startCommand(0, 2);
        push = null;
    }

    /** The customer (uid 2001) sends msg to merchant 1001 through the stand-in; returns the mid. */
    protected static String customerSends(String msg, String etype, String eid) throws Exception {
        // The reply is a serialized sendMsg message; its mid lets a test wait for the delivery
        // receipt.
        return Output.sendMsg.parseFrom(customerPosts("/afanty/send", "tid=1001&etype=" + etype + "&eid=" + eid
                + "&msg=" + URLEncoder.encode(msg, "UTF-8"))).getMid();
    }

    /** The customer's chat client. */
    protected static BlockingConnection customerListens() throws Exception {
        Output.login login = Output.login.parseFrom(customerPosts("/afanty/login", "mode=2"));
        MQTT mqtt = new MQTT();
        // Host, port, user, password and topic all come from the customer's login reply, using its
        // first auth entry. The at-least-once subscription means each received message should be
        // acked.
        mqtt.setHost("tcp://" + login.getHost() + ":" + login.getPort());
        mqtt.setClientId("i8-customer");
        mqtt.setUserName(login.getAuth(0).getUser());
        mqtt.setPassword(login.getAuth(0).getPass());
        BlockingConnection c = mqtt.blockingConnection();
        c.connect();
        c.subscribe(new Topic[] { new Topic(login.getTopic(), QoS.AT_LEAST_ONCE) });
        return c;
    }

    private static byte[] customerPosts(String path, String form) throws Exception {
        // Writing a body turns the request into a POST. The form always starts with the customer's
        // key and ticket fields, followed by the caller's fields after an &.
        HttpURLConnection c = (HttpURLConnection) new URL("http://msg.host.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("z_key=zk2001d45c&z_ticket=zt2001f16b&" + form).getBytes("UTF-8"));
        }
        return c.getInputStream().readAllBytes();
    }

    protected static MessageEntity awaitQueued(int n) {
        // n counts from 1: awaitQueued(2) waits for at least two entries and returns the one at
        // index 1.
        Wait.until(() -> JApplication.messageQueen.size() >= n);
        return JApplication.messageQueen.get(n - 1);
    }

    /** Merchant 1001 logged in; a message from uid as the push service leaves it in the queue and the log. */
    protected static MessageEntity queued(String uid, String name, String msg) {
        // Each call replaces the login entity with one that holds only merchant uid 1001. The
        // entity leaves mid and timespan unset and always points at goods 101 with etype 2.
        JApplication.imLoginEntity = Output.login.newBuilder()
                .addUser(Output.login.userInfo.newBuilder().setUid("1001")).build();
        MessageEntity se = new MessageEntity();
        se.id = "1001";
        se.guid = uid;
        se.msg = msg;
        se.etype = "2";
        se.eid = "101";
        se.commodityInfo = new CommodityInfo();
        se.commodityInfo.name = "实木餐桌";
        se.userInfo = Output.accountInfo.userInfo.newBuilder().setUid(uid).setName(name).build();
        JApplication.messageQueen.add(se);
        JApplication.setMsgLog(uid, se);
        return se;
    }

    protected static View row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh row, independent of the rows the
        // list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of view id, null when hidden. */
    protected static String shown(View v, int id) {
        TextView t = v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** The request that send puts on the screen's queue (field mQueue), kept from the network. */
    protected static Request<?> kept(Object screen, Runnable send) throws Exception {
        // getDeclaredField looks only at the screen's own class, so mQueue must be declared there
        // and not in a superclass.
        Field f = screen.getClass().getDeclaredField("mQueue");
        f.setAccessible(true);
        Object queue = f.get(screen);
        List<Request<?>> kept = new ArrayList<Request<?>>();
        // The replacement queue has no cache or network and is never started; its add only
        // collects the request.
        f.set(screen, new RequestQueue(null, null) {
            @Override
            public <T> Request<T> add(Request<T> r) {
                kept.add(r);
                return r;
            }
        });
        send.run();
        // The real queue is put back before returning, so later sends reach the network again.
        // kept.get(0) throws if send queued nothing.
        f.set(screen, queue);
        return kept.get(0);
    }

    /** Hands request the server's reply as its queue does, on the main thread. */
    protected static void answer(Request<?> request, Object reply) {
        // ExecutorDelivery posts to the main looper with no cache entry; idling the looper runs
        // the request's deliverResponse before answer returns.
        new ExecutorDelivery(new Handler(Looper.getMainLooper())).postResponse(request, Response.success(reply, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as a device delivers it: parcelled. */
    protected static Intent parcel(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinding to position 0 lets createFromParcel read from the start, so the extras go
        // through real marshalling.
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }
}
