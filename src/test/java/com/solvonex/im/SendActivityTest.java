/*
 * Tests the chat screen against the stub server and a customer MQTT client. It covers sending,
 * refused sends and resends, incoming messages with a notification sound, and the unread banner.
 * It also checks the item card for shops and goods with or without details. Screens are opened
 * from parcelled intents. Some server replies are fed through kept and answer, so they never touch
 * the network.
 */
package com.solvonex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.im.entity.MessageEntity;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ImageInfo;
import com.solvonex.jiajumap.entity.NewStoreInfoEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SendActivityTest extends ChatCase {

    @Test
    public void sendsResendsAndReceives() throws Exception {
        // etype 1 with eid 1 makes the conversation about a shop.
        customerSends("有现货吗", "1", "1");
        startPush();
        awaitQueued(1);
        BlockingConnection customer = customerListens();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_contact_list)).performItemClick(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        SendActivity send = Robolectric.buildActivity(SendActivity.class, parcel(open)).setup().get();
        ListView list = send.findViewById(R.id.send_listview);
        // The customer's message plus the shop card row.
        assertEquals(2, list.getCount());
        assertEquals("有现货吗", shown(row(list, 0), R.id.send_item_content_txt1));
        assertEquals("店铺：木语家居旗舰店", shown(row(list, 1), R.id.send_commodity_txt));

        EditText edit = send.findViewById(R.id.send_content_edit);
        // The send button is the edit field's next sibling.
        View sendBtn = ((ViewGroup) edit.getParent()).getChildAt(1);
        sendBtn.performClick();
        // An empty field only toasts; the later count of 3 shows no row was added.
        assertEquals("发送消息不可为空！", ShadowToast.getTextOfLatestToast());
        edit.setText("有的，欢迎到店");
        sendBtn.performClick();
        Wait.until(() -> list.getCount() == 3);
        assertEquals("有的，欢迎到店", shown(row(list, 2), R.id.send_item_content_txt));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.send_item_to_re_send).getVisibility());
        Message got = customer.receive(10, TimeUnit.SECONDS);
        got.ack();
        // The topic reads receiver 2001, sender 1001, mid, time, then tail 1011: type 1, length
        // 01, id 1, the shop this conversation is about.
        assertTrue(got.getTopic(), got.getTopic().matches("afanty/msg/2001/1001/\\d+/\\d+/1011"));
        assertEquals("有的，欢迎到店", new String(got.getPayload(), "UTF-8"));

        // two texts sent before the first reply each show once, on screen and in the saved log
        edit.setText("市内运费全免");
        sendBtn.performClick();
        edit.setText("送货上楼不另收费");
        sendBtn.performClick();
        Wait.until(() -> list.getCount() == 5);
        Set<String> quick = new HashSet<String>(Arrays.asList("市内运费全免", "送货上楼不另收费"));
        // Compared as sets because the two sends may complete in either order.
        assertEquals(quick, new HashSet<String>(Arrays.asList(shown(row(list, 3), R.id.send_item_content_txt),
                shown(row(list, 4), R.id.send_item_content_txt))));
        List<MessageEntity> log = JApplication.msgLogMap.get("2001");
        // The last two log entries are the two texts, each appearing once.
        assertEquals(quick, new HashSet<String>(Arrays.asList(log.get(log.size() - 2).msg, log.get(log.size() - 1).msg)));
        // Both messages are received and acked, so the next receive gets the resent one.
        customer.receive(10, TimeUnit.SECONDS).ack();
        customer.receive(10, TimeUnit.SECONDS).ack();

        // a send the server refuses stays as a row with the resend mark; tapping it resends
        JApplication.Z_KEY = "zk-expired";
        edit.setText("周末有活动");
        sendBtn.performClick();
        Wait.until(() -> list.getCount() == 6);
        View mark = row(list, 5).findViewById(R.id.send_item_to_re_send);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // Restoring the key before tapping the mark lets the resend succeed.
        JApplication.Z_KEY = "zk1001a7f3";
        mark.performClick();
        got = customer.receive(10, TimeUnit.SECONDS);
        got.ack();
        assertEquals("周末有活动", new String(got.getPayload(), "UTF-8"));
        // Once the resend goes through, the row's mark loses its click listener.
        Wait.until(() -> !row(list, 5).findViewById(R.id.send_item_to_re_send).hasOnClickListeners());
        customer.disconnect();

        // a new message while open rings and appends
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ((AudioManager) send.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // With the stream at volume 5, the default notification sound is registered as a 1000 ms
        // clip. Each created player's shadow is collected in creation order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        customerSends("好的，周六过去", "1", "1");
        Wait.until(() -> list.getCount() == 7);
        assertEquals("好的，周六过去", shown(row(list, 6), R.id.send_item_content_txt1));
        // The first player is the ring for this message.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // each ring's player is let go once played, or at once when the stream is muted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling one second covers the 1000 ms clip, after which the player is expected to be
        // released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        ((AudioManager) send.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        // With the stream muted, the broadcast still creates a second player, which must end
        // without any idling for playback.
        app().sendBroadcast(new Intent("com.solvonex.im.receverMsg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void bannerShowsWhenUnreadOutnumberTheScreen() {
        // Twelve messages from one sender; the screen is then opened with num 12.
        MessageEntity first = queued("2001", "张顾客", "消息1");
        for (int i = 2; i <= 12; i++) {
            queued("2001", "张顾客", "消息" + i);
        }
        Intent open = new Intent(app(), SendActivity.class).putExtra("sendEntity", first).putExtra("num", 12);
        SendActivity send = Robolectric.buildActivity(SendActivity.class, parcel(open)).setup().get();
        ListView list = send.findViewById(R.id.send_listview);
        TextView banner = send.findViewById(R.id.send_unread_head);
        // Idling 500 ms lets posted layout and banner work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Twelve messages plus the goods card row.
        assertEquals(13, list.getCount());
        // fits is the visible span less one. With rows 4 to 12 on screen it would be 7, which is
        // under the 12 unread, so the banner shows.
        int fits = list.getLastVisiblePosition() - list.getFirstVisiblePosition() - 1;
        assertTrue(fits < 12);
        assertEquals("12条新消息", shown(send.getWindow().getDecorView(), R.id.send_unread_head));

        // it jumps to the first unread message
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(View.GONE, banner.getVisibility());

        // no more unread than the screen shows: no banner
        open.putExtra("num", fits);
        send = Robolectric.buildActivity(SendActivity.class, parcel(open)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, send.findViewById(R.id.send_unread_head).getVisibility());
    }

    @Test
    public void refusalWithoutTimeMarksTheSendFailed() throws Exception {
        MessageEntity first = queued("2001", "张顾客", "在吗");
        SendActivity send = Robolectric.buildActivity(SendActivity.class,
                parcel(new Intent(app(), SendActivity.class).putExtra("sendEntity", first))).setup().get();
        // The reply sets only errorno 1 and no time; answer hands it to the screen's listener as a
        // server reply would arrive.
        answer(kept(send, () -> send.requestSend("2001", "有的", "2", "101", true, 0)), Output.sendMsg.newBuilder().setErrorno(1).build());
        // Row 2 follows the first message and the goods card.
        View sent = row((ListView) send.findViewById(R.id.send_listview), 2);
        assertEquals("有的", shown(sent, R.id.send_item_content_txt));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.send_item_to_re_send).getVisibility());
    }

    @Test
    public void cardsOpenWithoutPhotosOrDetails() {
        // Counts Volley threads first, so the end can check the screens leave none running.
        long before = Wait.volleyThreads();
        // a shop without photos, goods at a discount without photos, a shop and goods whose details are missing
        MessageEntity shop = queued("2001", "张顾客", "看看店"), goods = queued("2001", "张顾客", "看看桌");
        MessageEntity noShop = queued("2001", "张顾客", "店呢"), noGoods = queued("2001", "张顾客", "桌呢");
        // The shop entries get type 1 and id 2; the goods entries keep type 2 and id 101 from
        // queued.
        shop.etype = noShop.etype = "1";
        shop.eid = noShop.eid = "2";
        shop.storeInfo = new NewStoreInfoEntity();
        shop.storeInfo.setName("木语家居东城店");
        shop.storeInfo.setPhoto(new ArrayList<String>());
        goods.commodityInfo.discount_price = "2380";
        goods.commodityInfo.photo_data = new ArrayList<ImageInfo>();
        // noShop never gets a storeInfo; noGoods loses its commodity.
        noGoods.commodityInfo = null;
        MessageEntity[] opened = { shop, goods, noShop, noGoods };
        // The last two expect the card text view to stay visible but blank.
        String[] cards = { "店铺：木语家居东城店", "商品：实木餐桌", "", "" };
        for (int i = 0; i < opened.length; i++) {
            ActivityController<SendActivity> send = Robolectric.buildActivity(SendActivity.class,
                    parcel(new Intent(app(), SendActivity.class).putExtra("sendEntity", opened[i]))).setup();
            ListView list = send.get().findViewById(R.id.send_listview);
            // The card is the last row.
            assertEquals(cards[i], shown(row(list, list.getCount() - 1), R.id.send_commodity_txt));
            // Each screen is destroyed before the next one opens.
            send.pause().stop().destroy();
        }
        // Waits until the Volley thread count is back to the starting count or below.
        Wait.until(() -> Wait.volleyThreads() <= before);
    }
}
