/*
 * Runs CommodityManagerActivity against StubServer with shop 1 chosen and checks edit mode:
 * ticking rows, select all, and deleting with the confirmation dialog. setUp opens the list, waits
 * for page 1 and switches to edit mode, so every test starts with the row checkboxes showing. The
 * fields a and lv are shared by the helpers; open sets both, check reads a laid-out row of lv, and
 * item and name read lv's adapter. JApplication.storeID is static, so it is set before each test
 * and cleared after.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Picking goods in the list's edit mode and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class CommodityDeleteTest {

    /**
     * The activity under test; open replaces it together with lv, while
     * deletingEveryGoodLeavesTheNoDataText replaces only this field once it no longer needs lv.
     */
    private CommodityManagerActivity a;
    private ListView lv;

    @Before
    public void setUp() {
        StubServer.start();
        // Every test expects page 1 to hold 10 goods, and deletesThePickedGoods deletes two on the
        // server, so the server is reset before each test.
        StubServer.reset();
        JApplication.storeID = "1"; // what logging in as 13800000001 sets
        open();
        a.findViewById(R.id.edit_btn).performClick();
        // Edit mode is known to be on once row 0's checkbox shows; the tests tap checkboxes only
        // after that.
        Wait.until(() -> check(0).getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        JApplication.storeID = null;
    }

    @Test
    public void deletesThePickedGoods() {
        check(0).performClick();
        check(1).performClick();
        a.findViewById(R.id.new_commodity_management_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Two rows were ticked, and the confirmation message carries that count.
        assertEquals("确定要删除2条商品？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Wait.until(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Page 1 held 10 goods; removing the two picked leaves 10 - 2 = 8 in the adapter.
        assertEquals(8, lv.getCount());
        assertEquals("鞋柜", name(0));
        // A successful delete also leaves edit mode: the add button is back and the bottom bar is
        // gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.new_commodity_management_bottom_layout).getVisibility());

        open(); // the stand-in no longer lists them
        assertEquals("鞋柜", name(0));
    }

    @Test
    public void deletingWithNothingPickedSaysSo() {
        // With no row ticked the delete button shows a toast and opens no dialog.
        a.findViewById(R.id.new_commodity_management_delete).performClick();
        assertEquals("请选择要删除的商品", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void selectAllFollowsTheSingleTaps() {
        Button all = (Button) a.findViewById(R.id.new_commodity_management_selected_all);
        // Select all ticks every good and switches its label; unticking one row clears that good's
        // deleteFlag and switches the label back, ticking it again restores the cancel label, and
        // a second press of the button clears every flag, down to position 9, the last good of
        // page 1.
        all.performClick();
        assertEquals("取消全选", all.getText().toString());
        check(0).performClick();
        assertFalse(item(0).deleteFlag);
        assertEquals("全选", all.getText().toString());
        check(0).performClick();
        assertEquals("取消全选", all.getText().toString());
        all.performClick();
        assertEquals("全选", all.getText().toString());
        assertFalse(item(9).deleteFlag);
    }

    @Test
    public void deletingEveryGoodLeavesTheNoDataText() {
        // Reaching position 9, the end of page 1, loads page 2; the forty 50 ms idles give the
        // smooth scroll 2 s of looper time to get there.
        lv.smoothScrollToPosition(9);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Wait.until(() -> lv.getCount() == 12);
        // Select all must cover page 2 too: position 11 is its last good.
        a.findViewById(R.id.new_commodity_management_selected_all).performClick();
        assertTrue(item(11).deleteFlag);
        a.findViewById(R.id.new_commodity_management_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting all 12 goods empties the adapter; a new activity is then built to see how a
        // list with no goods on the server is shown.
        Wait.until(() -> lv.getCount() == 0);

        a = Robolectric.buildActivity(CommodityManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommodityManagerActivity.class)).setup().get();
        TextView noData = (TextView) a.findViewById(R.id.anew_commodity_management_no_data_tv);
        Wait.until(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", noData.getText().toString());
    }

    @Test
    public void editingBeforeAnyGoodsCameChangesNothing() {
        // failNext makes the next goods request fail, so this activity opens with no goods and
        // shows the failure toast; pressing edit then keeps the normal mode.
        StubServer.failNext("/city/item/list");
        CommodityManagerActivity offline = Robolectric.buildActivity(CommodityManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommodityManagerActivity.class)).setup().get();
        Wait.until(() -> "失败！".equals(ShadowToast.getTextOfLatestToast()));
        offline.findViewById(R.id.edit_btn).performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.add_btn).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.new_commodity_management_bottom_layout).getVisibility());
    }

    /**
     * Builds a new activity and waits for page 1: 10 goods in the adapter and at least one row
     * laid out, because check needs child views.
     */
    private void open() {
        a = Robolectric.buildActivity(CommodityManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommodityManagerActivity.class)).setup().get();
        lv = (ListView) a.findViewById(R.id.new_commodity_management_listview);
        Wait.until(() -> lv.getCount() == 10 && lv.getChildCount() > 0);
    }

    /**
     * row counts laid-out children, not adapter positions; it matches the position only while the
     * list is at its top.
     */
    private View check(int row) {
        return lv.getChildAt(row).findViewById(R.id.new_commodity_management_item_selected);
    }

    private CommodityInfo item(int position) {
        return (CommodityInfo) lv.getItemAtPosition(position);
    }

    private String name(int position) {
        return item(position).name;
    }
}
