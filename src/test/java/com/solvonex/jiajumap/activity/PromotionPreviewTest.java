/*
 * Robolectric tests of the promotion preview page. In the first test, the preview is opened from
 * the edit page of row 1 through the second title button, and it shows that promotion's title,
 * description, type line and period, then loads its picture. In the second test, the preview is
 * built directly from an ActiveEntity that has only a name and a type. It names the type from the
 * loaded type list and shows an empty period.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionPreviewTest {

    @Before
    public void setUp() {
        StubServer.start();
        // Row 1 must be promotion 211 from the stub's starting data, so reset runs before the list
        // is opened.
        StubServer.reset();
    }

    @After
    public void tearDown() {
        LoginTest.clearSession();
    }

    @Test
    public void previewsThePromotionBeingEdited() {
        ActiveManagerActivity list = PromotionSteps.openList().get();
        ListView lv = list.findViewById(R.id.active_list_lv);
        // Row 1 is built fresh and its edit button starts the edit page for promotion 211.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.active_manager_item_edit_btn).performClick();
        ActiveEditActivity edit = Robolectric.buildActivity(ActiveEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get(); // 211, 书桌特价

        // The second right-hand title button on the edit page starts the preview.
        edit.findViewById(R.id.title_rigth_btn1).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        ActivePreviewActivity preview = Robolectric.buildActivity(ActivePreviewActivity.class, intent).setup().get();
        assertEquals("书桌特价", text(preview, R.id.active_preview_title_tv));
        assertEquals("书桌特价，数量有限，先到先得", text(preview, R.id.active_preview_desc_tv));
        // The id ending in time_tv holds the type line, and the id ending in status_tv holds the
        // period.
        assertEquals("促销类型：特价", text(preview, R.id.active_preview_time_tv));
        assertEquals("活动时间：2024-05-11至2024-06-11", text(preview, R.id.active_preview_status_tv));
        ImageView picture = preview.findViewById(R.id.active_preview_show_iv);
        // The picture arrives asynchronously, so the test waits for a drawable.
        Wait.until(() -> picture.getDrawable() != null);
    }

    @Test
    public void namesTheTypeWhenNoTypeTextIsGiven() {
        // Called only for its side effect: it logs in and waits until the type list has loaded,
        // which the type lookup below needs.
        PromotionSteps.chooseShop();
        ActiveEntity entity = new ActiveEntity();
        entity.setActiveName("购物抽奖");
        entity.setActiveType("3");
        Intent intent = new Intent().putExtra(ActivePreviewActivity.ACTIVE_FLAG, entity);
        ActivePreviewActivity preview = Robolectric.buildActivity(ActivePreviewActivity.class, intent).setup().get();
        // The entity carries no type text, so type "3" is named from the loaded types.
        assertEquals("促销类型：抽奖", text(preview, R.id.active_preview_time_tv));
        // With no start or end time set, only the label and the joining character remain.
        assertEquals("活动时间：至", text(preview, R.id.active_preview_status_tv));
    }

    private static String text(ActivePreviewActivity preview, int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }
}
