package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.stub.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {

    private ServiceController<PushService> push;
    private BlockingConnection customer;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        ChatSteps.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (customer != null) {
            customer.disconnect();
        }
        if (push != null) {
            ChatSteps.stopPush(push);
        }
        ChatSteps.reset();
    }

    /** The merchant opens the customer's conversation from the message list. */
    private SendActivity openConversation() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView contacts = home.findViewById(R.id.home_contact_list);
        shadowOf(contacts).performItemClick(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SendActivity.class, ChatSteps.parcel(open)).setup().get();
    }

    @Test
    public void sendsResendsAndReceives() throws Exception {
        ChatSteps.customerSends("有现货吗", "1", "1");
        push = ChatSteps.startPush();
        ChatSteps.awaitQueued(1);
        customer = ChatSteps.customerListens();
        SendActivity send = openConversation();
        ListView list = send.findViewById(R.id.send_listview);

        assertEquals("张顾客", ((TextView) send.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(2, list.getCount());
        assertEquals("有现货吗", shown(ChatSteps.row(list, 0), R.id.send_item_content_txt1));
        assertEquals("店铺：木语家居旗舰店", shown(ChatSteps.row(list, 1), R.id.send_commodity_txt));
        assertTrue(JApplication.messageQueen.isEmpty());

        // an empty text is refused
        View sendBtn = ChatSteps.withText(send.getWindow().getDecorView(), send.getString(R.string.send_btn_txt));
        sendBtn.performClick();
        assertEquals("发送消息不可为空！", ShadowToast.getTextOfLatestToast());

        EditText edit = send.findViewById(R.id.send_content_edit);
        edit.setText("有的，欢迎到店");
        sendBtn.performClick();
        Wait.until(() -> list.getCount() == 3);
        View mine = ChatSteps.row(list, 2);
        assertEquals("有的，欢迎到店", shown(mine, R.id.send_item_content_txt));
        assertEquals(View.GONE, mine.findViewById(R.id.send_item_to_re_send).getVisibility());
        Message got = customer.receive(10, TimeUnit.SECONDS);
        got.ack();
        assertTrue(got.getTopic(), got.getTopic().matches("afanty/msg/2001/1001/\\d+/\\d+/1011"));
        assertEquals("有的，欢迎到店", new String(got.getPayload(), StandardCharsets.UTF_8));

        // a send the server refuses stays as a row with the resend mark; tapping it resends
        JApplication.Z_KEY = "zk-expired";
        edit.setText("周末有活动");
        sendBtn.performClick();
        Wait.until(() -> list.getCount() == 4);
        View failed = ChatSteps.row(list, 3).findViewById(R.id.send_item_to_re_send);
        assertEquals(View.VISIBLE, failed.getVisibility());
        JApplication.Z_KEY = "zk1001a7f3";
        failed.performClick();
        got = customer.receive(10, TimeUnit.SECONDS);
        got.ack();
        assertEquals("周末有活动", new String(got.getPayload(), StandardCharsets.UTF_8));
        Wait.until(() -> !ChatSteps.row(list, 3).findViewById(R.id.send_item_to_re_send).hasOnClickListeners());
        assertEquals(4, list.getCount());

        // a new message while the conversation is open rings and appends
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ((AudioManager) send.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        ChatSteps.customerSends("好的，周六过去", "1", "1");
        Wait.until(() -> list.getCount() == 5);
        assertEquals("好的，周六过去", shown(ChatSteps.row(list, 4), R.id.send_item_content_txt1));
        assertTrue(JApplication.messageQueen.isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    private static String shown(View row, int id) {
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }
}
