/*
 * Runs CommodityManagerActivity against StubServer with shop 1 and checks its paging: page 1
 * brings 10 goods, page 2 two more, and page 3 none. Scrolling uses smoothScrollToPosition while
 * advancing the main looper's clock, pulling down sends made-up touch events to the list's parent,
 * and requests are counted from the activity's log lines. setUp records the live Volley dispatcher
 * count before the activity is built, so closingStopsTheQueuesOfEveryLoad can compare against it
 * after destroy.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.stub.StubServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The goods list: page 1 on opening, the next page on scrolling to the end, page 1 on pulling down. */
@RunWith(RobolectricTestRunner.class)
public class CommodityListTest {

    private ListView lv;
    /**
     * Kept so a test can destroy the activity and see its queues stop.
     */
    private ActivityController<CommodityManagerActivity> controller;
    private CommodityManagerActivity a;
    /**
     * Dispatcher threads already alive before this activity exists, including any left by earlier
     * tests, so the check after destroy is against this value and not against zero.
     */
    private long before;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        JApplication.storeID = "1"; // what logging in as 13800000001 sets
        before = Wait.volleyThreads();
        controller = Robolectric.buildActivity(CommodityManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommodityManagerActivity.class)).setup();
        a = controller.get();
        lv = (ListView) a.findViewById(R.id.new_commodity_management_listview);
        Wait.until(() -> lv.getCount() == 10 && lv.getChildCount() > 0);
    }

    @After
    public void tearDown() {
        JApplication.storeID = null;
    }

    @Test
    public void showsPageOneThenTheNextOnScrollingToTheEnd() {
        View row = lv.getChildAt(0);
        assertEquals("梳妆台", text(row, R.id.new_commodity_management_name_txt));
        assertEquals("带镜子和凳子", text(row, R.id.new_commodity_management_Introduction_txt));
        assertEquals("￥1580", text(row, R.id.new_commodity_management_Introduction_price_txt));
        ImageView thumb = (ImageView) row.findViewById(R.id.new_commodity_management_image);
        // The thumbnail arrives asynchronously; its tag holds the address it was loaded from.
        Wait.until(() -> thumb.getDrawable() != null);
        assertEquals("http://e.host.example/images/item-3.png", thumb.getTag());

        scrollToEnd();
        // Reaching the last row asks for page 2, so the count goes from 10 to 12 and position 11
        // is the last good of page 2.
        Wait.until(() -> lv.getCount() == 12);
        assertEquals("实木餐桌", ((CommodityInfo) lv.getItemAtPosition(11)).name);
    }

    @Test
    public void anEmptyPageStopsThePagingUntilPullingDown() {
        scrollToEnd();
        Wait.until(() -> lv.getCount() == 12);
        scrollToEnd();
        // The third successful answer is for page 3, which is empty and leaves the count at 12.
        Wait.until(() -> logged("商品列表请求成功") == 3); // page 3, empty
        scrollToEnd();
        // After an empty page, reaching the end again asks for no page 4.
        assertEquals(0, logged("page=4"));
        assertEquals(12, lv.getCount());

        // A pull only works with the list at its top; the reload brings back page 1 (10 goods) and
        // turns paging on again, so the next scroll to the end fetches page 2 anew.
        scrollTo(0);
        pullDown((View) lv.getParent());
        Wait.until(() -> lv.getCount() == 10);
        scrollToEnd();
        Wait.until(() -> lv.getCount() == 12);
    }

    @Test
    public void closingStopsTheQueuesOfEveryLoad() {
        scrollToEnd();
        Wait.until(() -> lv.getCount() == 12);
        scrollTo(0);
        pullDown((View) lv.getParent());
        // Three answers: pages 1 and 2, then page 1 again from the pull; after destroy the live
        // dispatcher count must fall back to at most its value from before setUp.
        Wait.until(() -> logged("商品列表请求成功") == 3 && lv.getCount() == 10);
        controller.destroy();
        Wait.until(() -> Wait.volleyThreads() <= before);
    }

    @Test
    public void aFailedLoadEndsTheRefreshAndItsPageIsAskedAgain() {
        // A failed pull-down shows one toast, hides the progress bar and shows the network error
        // layout.
        StubServer.failNext("/city/item/list");
        pullDown((View) lv.getParent());
        Wait.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id._network_error_rl).getVisibility());

        // The next load fails at the network, then, with storeID 9, through the error code the
        // server answers; each failure adds one toast, 2 and then 3.
        StubServer.failNext("/city/item/list");
        scrollToEnd();
        Wait.until(() -> ShadowToast.shownToastCount() == 2);
        JApplication.storeID = "9"; // a shop the server no longer knows: it answers an error code
        // Scrolling back to 0 first moves the list off its last row, so the following scrollToEnd
        // reaches the end again and asks for a page.
        scrollTo(0);
        scrollToEnd();
        Wait.until(() -> ShadowToast.shownToastCount() == 3);
        JApplication.storeID = "1";
        scrollTo(0);
        scrollToEnd();
        // No failure loaded page 2, so it is asked for again and the count reaches 12; the success
        // also hides the error layout.
        Wait.until(() -> lv.getCount() == 12);
        assertEquals("实木餐桌", ((CommodityInfo) lv.getItemAtPosition(11)).name);
        assertEquals(View.GONE, a.findViewById(R.id._network_error_rl).getVisibility());
    }

    @Test
    public void aReloadWithNoGoodsLeftEmptiesTheList() {
        JApplication.storeID = "2"; // as if its goods were deleted elsewhere: shop 2 has none
        pullDown((View) lv.getParent());
        // A reload that finds no goods clears the 10 old rows and shows the no-data text.
        Wait.until(() -> lv.getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.anew_commodity_management_no_data_tv).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void scrollToEnd() {
        // The last adapter position; on an empty list this is -1.
        scrollTo(lv.getCount() - 1);
    }

    private void scrollTo(int position) {
        lv.smoothScrollToPosition(position);
        // 40 steps of 50 ms move the looper clock on by 2 s, enough for the smooth scroll and the
        // scroll callbacks it causes.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** How many of the list's log lines end with msg (it logs each url it asks and each answer). */
    private static int logged(String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommodityManagerActivity")) {
            // endsWith lets a short suffix such as page=4 or an answer message match the full
            // logged line.
            if (item.msg.endsWith(msg)) {
                n++;
            }
        }
        return n;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View v) {
        // Every event uses t as both down time and event time: down at y 100, moves in 20 px steps
        // from 120 to 400, then up at 400, a 300 px drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
