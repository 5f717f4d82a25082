package com.solvonex.jiajumap.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The earlier steps of the promotion jobs, as a merchant takes them: log in, choose the shop, open the list. */
final class PromotionSteps {

    /** Logs in as the merchant with shop 1 and opens the shop choice until shops and types have arrived. */
    static StoreSelectActivity chooseShop() {
        LoginTest.login("13800000001", "abc123");
        StoreSelectActivity shop = Robolectric.buildActivity(StoreSelectActivity.class).setup().get();
        TextView name = shop.findViewById(R.id.main_shop_select_tv);
        Wait.until(() -> JApplication.activeTypeList != null && name.length() > 0);
        return shop;
    }

    /** Goes on from the shop choice to the promotion list and waits for its first page. */
    static ActivityController<ActiveManagerActivity> openList() {
        StoreSelectActivity shop = chooseShop();
        shop.findViewById(R.id.main_promotion_manage_btn).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        ActivityController<ActiveManagerActivity> list =
                Robolectric.buildActivity(ActiveManagerActivity.class, intent).setup();
        ListView lv = list.get().findViewById(R.id.active_list_lv);
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
        return list;
    }
}
