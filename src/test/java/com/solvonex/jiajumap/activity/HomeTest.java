/*
 * Robolectric tests of the home screen reached by a real login through LoginTest and the stub
 * server. They cover the four-item menu grid, the unread badge, logging out, leaving with two back
 * presses, and crash recording. Each test starts with a reset stub server and the phone-state
 * permission granted. It also uses a default uncaught-exception handler that only collects
 * throwables, and waits until the home screen has started a service. Teardown puts the old handler
 * back and empties the static message queue and the login statics, so later tests start clean.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.im.PushService;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default uncaught-exception handler that was in place before setUp; tearDown restores it so
     * other test classes keep it.
     */
    private Thread.UncaughtExceptionHandler before;
    /**
     * Throwables that reach the collecting default handler; crashIsRecordedAndHandedOn expects a
     * crash on another thread to end up here.
     */
    private final List<Throwable> handedOn = new ArrayList<Throwable>();
    private HomeActivity home;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the home screen is built, so this collector is already the default
        // while that screen sets up.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // Resets the static back-press time so a press from an earlier test cannot make the first
        // press here count as the second.
        HomeActivity.exitTime = 0;
        home = Robolectric.buildActivity(HomeActivity.class, LoginTest.login("13800000001", "abc123"))
                .setup().get();
        // Login and the jobs after it finish asynchronously. peek leaves the recorded service
        // start in place, so gridOpens… can still take it with getNextStartedService.
        Wait.until(() -> shadowOf(app).peekNextStartedService() != null);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        JApplication.messageQueen.clear();
        LoginTest.clearSession();
    }

    @Test
    public void gridOpensTheFourFunctionsAndPushStartsAfterImLogin() {
        // The stub server's IM login gives uid 1001 for this account.
        assertEquals("1001", JApplication.imLoginEntity.getUser(0).getUid());
        assertTrue(StubServer.overHttps("/afanty/login"));
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), push.getComponent().getClassName());
        assertEquals(".START", push.getAction());

        GridView grid = (GridView) home.findViewById(R.id.new_home_menu_view);
        int[] icons = { R.drawable.new_messages_list, R.drawable.new_commodity_management,
                R.drawable.new_bulletin_management, R.drawable.new_shop_management };
        int[] bgs = { R.drawable.new_home_menu1_bg, R.drawable.new_home_menu2_bg,
                R.drawable.new_home_menu3_bg, R.drawable.new_home_menu4_bg };
        String[] names = { "消息列表", "商品管理", "公告管理", "店铺管理" };
        Class<?>[] screens = { com.solvonex.im.HomeActivity.class, CommodityManagerActivity.class,
                CreateNoticeActivity.class, CreateShopActvity.class };
        // The grid's children are checked directly, so all four items must be laid out.
        assertEquals(4, grid.getChildCount());
        Intent next = null;
        // Each item's label, icon and background resource are checked, then the item is clicked
        // and the started screen must be screens[i]; the arrays share one order.
        for (int i = 0; i < 4; i++) {
            View item = grid.getChildAt(i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.new_home_item_menu_txt)).getText().toString());
            ImageView icon = (ImageView) item.findViewById(R.id.new_home_item_menu_image);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(bgs[i], shadowOf(item.getBackground()).getCreatedFromResId());
            grid.performItemClick(item, i, i);
            next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // next holds the intent from index 3, the shop screen. Opened from home, createFlag is
        // false, unlike the no-shop path in LoginTest where it is true.
        assertFalse(next.getBooleanExtra("createFlag", true));

        // Tapping the shop link starts an ACTION_VIEW intent carrying the shop URL.
        home.findViewById(R.id.tv_shop_url).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://shop.example/shop/1", link.getDataString());
    }

    @Test
    public void unreadBadgeFollowsTheMessageQueue() {
        // Badge of the first item, the message list; it stays hidden while the queue is empty.
        TextView num = (TextView) ((GridView) home.findViewById(R.id.new_home_menu_view)).getChildAt(0)
                .findViewById(R.id.new_home_item_num_txt);
        assertEquals(View.GONE, num.getVisibility());

        JApplication.messageQueen.add(new MessageEntity());
        JApplication.messageQueen.add(new MessageEntity());
        // The broadcast tells the home screen to recount the queue. The badge updates later, so
        // the test waits: two queued entries should show as "2".
        app.sendBroadcast(new Intent("com.solvonex.im.receverMsg"));
        Wait.until(() -> num.getVisibility() == View.VISIBLE);
        assertEquals("2", num.getText().toString());
    }

    @Test
    public void exitStopsPushClearsLoginAndReturnsToLogin() {
        home.findViewById(R.id.new_home_exit_btn).performClick();

        Intent stop = null;
        // The START recorded in setUp was only peeked and is still queued, so the loop drains
        // every recorded start and keeps the last one, which must be STOP.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            stop = i;
        }
        assertEquals(".STOP", stop.getAction());
        assertTrue(app.getSharedPreferences("USER_INFO", 0).getAll().isEmpty());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The exit extra stops the login screen from logging in again with saved credentials; see
        // savedLoginLogsInByItselfUnlessExit.
        assertTrue(next.getBooleanExtra("exit", false));
        assertTrue(home.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        // The first back press only shows a hint toast. The second, within the window, starts a
        // CATEGORY_HOME intent and finishes the screen.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());
    }

    @Test
    public void crashIsRecordedAndHandedOn() throws Exception {
        // An exception thrown here is uncaught on this thread. join returns only after the
        // thread's handler has run, so the asserts below see its effects.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();

        assertEquals(1, handedOn.size());
        assertEquals("boom", handedOn.get(0).getMessage());
        // Reads the first value in the crash preferences, so exactly one recorded trace is
        // expected.
        String trace = (String) app.getSharedPreferences("crash", 0).getAll().values().iterator().next();
        assertTrue(trace.contains("IllegalStateException: boom"));
    }
}
