package com.solvonex.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.provider.Settings;

import com.solvonex.im.notification.Notice;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.im.entity.MessageEntity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Steps the chat tests share: the merchant's login and push service, and the customer's sending. */
public final class ChatSteps {

    public static final String CUSTOMER_KEY = "zk2001d45c";
    public static final String CUSTOMER_TICKET = "zt2001f16b";

    private ChatSteps() {
    }

    /** Clears what a process keeps in statics between runs of the app. */
    public static void reset() throws Exception {
        JApplication.messageQueen.clear();
        JApplication.msgLogMap = new HashMap<String, ArrayList<MessageEntity>>();
        JApplication.imLoginEntity = null;
        JApplication.UID = null;
        JApplication.Z_KEY = null;
        JApplication.Z_TICKET = null;
        Field nm = Notice.class.getDeclaredField("notificationManager");
        nm.setAccessible(true);
        nm.set(Notice.getInstance(), null);
        Field map = Notice.class.getDeclaredField("notificationMap");
        map.setAccessible(true);
        ((HashMap<?, ?>) map.get(Notice.getInstance())).clear();
    }

    /**
     * Merchant 1001 as its login left it; the home screen asks /afanty/login and starts the push
     * service, which runs here as the device would run it.
     */
    public static ServiceController<PushService> startPush() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "i8-device");
        JApplication.UID = "1001";
        JApplication.Z_KEY = "zk1001a7f3";
        JApplication.Z_TICKET = "zt1001c94e";
        Robolectric.buildActivity(com.solvonex.jiajumap.activity.HomeActivity.class).setup();
        Wait.until(() -> JApplication.imLoginEntity != null);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
    }

    public static void stopPush(ServiceController<PushService> push) {
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), PushService.class).setAction(".STOP");
        push.withIntent(stop).startCommand(0, 2);
    }

    /** The customer (uid 2001) sends msg to merchant 1001 through the stand-in; returns the mid. */
    public static String customerSends(String msg, String etype, String eid) throws Exception {
        return Output.sendMsg.parseFrom(post("/afanty/send", "tid=1001&msg=" + URLEncoder.encode(msg, "UTF-8")
                + "&etype=" + etype + "&eid=" + eid)).getMid();
    }

    /** The customer's own chat client: logged in and subscribed to its topic. */
    public static BlockingConnection customerListens() throws Exception {
        Output.login login = Output.login.parseFrom(post("/afanty/login", "mode=2"));
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://" + login.getHost() + ":" + login.getPort());
        mqtt.setClientId("i8-customer");
        mqtt.setUserName(login.getAuth(0).getUser());
        mqtt.setPassword(login.getAuth(0).getPass());
        BlockingConnection c = mqtt.blockingConnection();
        c.connect();
        c.subscribe(new Topic[] { new Topic(login.getTopic(), QoS.AT_LEAST_ONCE) });
        return c;
    }

    private static byte[] post(String path, String form) throws Exception {
        String body = "z_key=" + CUSTOMER_KEY + "&z_ticket=" + CUSTOMER_TICKET + "&" + form;
        HttpURLConnection c = (HttpURLConnection) new URL("http://msg.host.example" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for the push service to have queued n messages. */
    public static MessageEntity awaitQueued(int n) {
        Wait.until(() -> JApplication.messageQueen.size() >= n);
        return JApplication.messageQueen.get(n - 1);
    }

    /** Row position of a list as its adapter draws it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The first view under root that shows text. */
    public static View withText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The intent as the activity receives it on a device: its extras parcelled and read back. */
    public static Intent parcel(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }
}
