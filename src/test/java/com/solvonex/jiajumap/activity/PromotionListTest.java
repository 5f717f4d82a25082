/*
 * Robolectric tests of the promotion list, each opened through PromotionSteps from a freshly reset
 * stub server. They cover paging on when the list is scrolled to its end, deleting a row, and
 * reloading through the retry button. They also cover how failed requests toggle the spinner and
 * error views, whether request threads are left running after the page closes, how rows are drawn
 * for each type template, and the empty-list text. scrollToEnd is how every paging step is
 * started, because the shadow ListView does not deliver scroll events by itself.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.ActiveInfo;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PromotionListTest {

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
    }

    @After
    public void tearDown() {
        LoginTest.clearSession();
    }

    /**
     * Adapter items are ActiveInfo objects, so a row's promotion id is read straight from its
     * item.
     */
    private static String idAt(ListView lv, int position) {
        return ((ActiveInfo) lv.getAdapter().getItem(position)).id;
    }

    @Test
    public void pagesOnDeletesAndRefreshes() {
        ActiveManagerActivity list = PromotionSteps.openList().get();
        ListView lv = list.findViewById(R.id.active_list_lv);
        // The first page holds 10 rows with ids falling by one, from 212 down to 212 − 9 = 203.
        assertEquals("212", idAt(lv, 0));
        assertEquals("203", idAt(lv, 9));

        // scrolled to the end of the list, it asks for what follows the last row
        scrollToEnd(lv);
        // The next page adds the 3 remaining rows, 202 down to 201, for a total of 12 rows.
        Wait.until(() -> lv.getAdapter().getCount() == 12);
        assertEquals("201", idAt(lv, 11));
        scrollToEnd(lv); // nothing follows 201: the last page
        // A further scroll finds nothing after 201 and sets the activity's isLast field.
        Wait.until(() -> list.isLast);

        // A delete changes this adapter in place, so its own count is what the wait checks. A
        // reload, by contrast, swaps in another adapter.
        ListAdapter adapter = lv.getAdapter();
        adapter.getView(0, null, lv).findViewById(R.id.active_manager_item_delete_btn).performClick();
        Wait.until(() -> adapter.getCount() == 11);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // With 212 gone, 211 moves up to row 0.
        assertEquals("211", idAt(lv, 0));

        // The retry button also serves as a reload, and the reload puts in a new adapter.
        list.findViewById(R.id.active_manager_retry_btn).performClick();
        Wait.until(() -> lv.getAdapter() != adapter);
        // The reload brings back only the first page, so the rows paged on earlier are dropped.
        // That gives 10 rows, 211 to 202.
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("211", idAt(lv, 0));
        // refreshed, the list pages on again
        scrollToEnd(lv);
        // Eleven promotions are left, so paging on from 202 adds just 201.
        Wait.until(() -> lv.getAdapter().getCount() == 11);
    }

    @Test
    public void failedRequestsEndTheSpinnerAndOfferRetry() {
        ActiveManagerActivity list = PromotionSteps.openList().get();
        ListView lv = list.findViewById(R.id.active_list_lv);
        View error = list.findViewById(R.id.active_manager_network_error_rl);
        View spinner = list.findViewById(R.id.progress_bar);
        // Only the next request to the list path fails; the one after it succeeds.
        StubServer.failNext("/api/activity/list");
        list.findViewById(R.id.active_manager_retry_btn).performClick();
        // The wait is on the spinner, because it is hidden when the failed request ends, and only
        // then is the error view checked.
        Wait.until(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, error.getVisibility());

        ListAdapter adapter = lv.getAdapter();
        list.findViewById(R.id.active_manager_retry_btn).performClick();
        // The retry succeeds, so both the new adapter and the hidden error view are waited for.
        Wait.until(() -> lv.getAdapter() != adapter && error.getVisibility() == View.GONE);
        // the next page for a shop the server no longer knows: failure status, no data
        JApplication.storeID = "9";
        scrollToEnd(lv);
        Wait.until(() -> error.getVisibility() == View.VISIBLE);
        // A failed page keeps the rows already shown.
        assertEquals(10, lv.getAdapter().getCount());
    }

    private static void scrollToEnd(ListView lv) {
        // Selecting the last row and laying out the items puts the end of the list on screen.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(lv).populateItems();
        // ListView has no public getter for its scroll listener, so the private mOnScrollListener
        // field is read by reflection. Calling it with the idle state is what prompts the page
        // check.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void refreshLeavesNoRequestQueueRunningOnceClosed() {
        ActivityController<ActiveManagerActivity> list = PromotionSteps.openList();
        // This thread count is taken after the first page has loaded, so it is the level to return
        // to.
        long before = Wait.volleyThreads();
        ListView lv = list.get().findViewById(R.id.active_list_lv);
        ListAdapter first = lv.getAdapter();
        list.get().findViewById(R.id.active_manager_retry_btn).performClick();
        Wait.until(() -> lv.getAdapter() != first);
        // The activity is taken all the way through destroy, after which the count must fall back
        // to at most its earlier value.
        list.pause().stop().destroy();
        Wait.until(() -> Wait.volleyThreads() <= before);
    }

    @Test
    public void rowShowsDiscountOrTypeNameByTemplate() {
        ActiveManagerActivity list = PromotionSteps.openList().get();
        ListView lv = list.findViewById(R.id.active_list_lv);

        // A template-2 row puts the discount with its suffix in the type field and hides the
        // price.
        View discount = lv.getAdapter().getView(0, null, lv); // 212, 折扣 (template 2)
        assertEquals("8折", text(discount, R.id.active_manager_item_type_tv));
        assertEquals(View.GONE, discount.findViewById(R.id.active_manager_item_price_tv).getVisibility());

        // A template-1 special-price row shows the type name, the title, both prices with two
        // decimals, the period and the chosen shop's address.
        View special = lv.getAdapter().getView(1, null, lv); // 211, 特价 (template 1)
        assertEquals("特价", text(special, R.id.active_manager_item_type_tv));
        assertEquals("书桌特价", text(special, R.id.active_manager_item_title_tv));
        assertEquals("住趣价：¥1180.00", text(special, R.id.active_manager_item_price_tv));
        assertEquals("原价：¥1380.00", text(special, R.id.active_manager_item_original_price_tv));
        assertEquals("活动时间：2024-05-11至2024-06-11", text(special, R.id.active_manager_item_time_tv));
        assertEquals("北京市海淀区学院路100号", text(special, R.id.active_manager_item_address_tv));
        // Tapping the picture also starts the edit page, which receives an ActiveEntity under
        // ACTIVE_FLAG carrying the row's id.
        special.findViewById(R.id.active_manager_item_show_iv).performClick(); // its picture opens it too
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("211", ((ActiveEntity) edit.getSerializableExtra("ACTIVE_FLAG")).getActiveId());

        // Type 3 shares template 1 with the special-price type, yet its row hides the price. So
        // the price line depends on the type, not on the template alone.
        View lottery = lv.getAdapter().getView(4, null, lv); // 208, 抽奖 (template 1)
        assertEquals("抽奖", text(lottery, R.id.active_manager_item_type_tv));
        assertEquals(View.GONE, lottery.findViewById(R.id.active_manager_item_price_tv).getVisibility());
    }

    @Test
    public void emptyTextGivesWayToTheFirstPromotion() {
        StoreSelectActivity shop = PromotionSteps.chooseShop();
        shop.findViewById(R.id.main_shop_select_tv).performClick();
        // Picks position 1, the second shop, in the shop dialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 东城店, no promotions
        shop.findViewById(R.id.main_promotion_manage_btn).performClick();
        ActivityController<ActiveManagerActivity> list = Robolectric.buildActivity(ActiveManagerActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup();
        TextView none = list.get().findViewById(R.id.active_create_no_data_tv);
        // The text appears once the empty first page has arrived.
        Wait.until(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("暂无促销活动", none.getText().toString());
        // With no rows there is no last row to page on from, and setSelection gets −1. The call is
        // expected to end without error.
        scrollToEnd(list.get().findViewById(R.id.active_list_lv)); // no row to page on from

        list.get().findViewById(R.id.title_rigth_btn).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        ActiveEditActivity edit = Robolectric.buildActivity(ActiveEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.create_active_name_edt)).setText("餐椅特价");
        edit.findViewById(R.id.title_rigth_btn).performClick();
        Wait.until(edit::isFinishing);
        list.restart().resume();
        ListView lv = list.get().findViewById(R.id.active_list_lv);
        // The null check comes first because the wait can start before any adapter is set.
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Once a row exists, the empty text is hidden again.
        assertEquals(View.GONE, none.getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
