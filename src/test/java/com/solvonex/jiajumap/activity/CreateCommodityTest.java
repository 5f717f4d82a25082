/*
 * Drives CreateCommodityActivity the way CommodityManagerActivity starts it: the list is built
 * against StubServer with shop 1, and the form is built from the intent the list launched when a
 * test tapped the add button or a row. The result of a save is read back from the list's adapter,
 * and the list activity is never rebuilt, so changes there show that the list reloads after the
 * form closes.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The goods form, opened empty by the add button or filled by tapping a row of the list. */
@RunWith(RobolectricTestRunner.class)
public class CreateCommodityTest {

    private CommodityManagerActivity list;
    private ListView lv;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        JApplication.storeID = "1"; // what logging in as 13800000001 sets
        list = Robolectric.buildActivity(CommodityManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommodityManagerActivity.class)).setup().get();
        lv = (ListView) list.findViewById(R.id.new_commodity_management_listview);
        Wait.until(() -> lv.getCount() == 10 && lv.getChildCount() > 0);
    }

    @After
    public void tearDown() {
        JApplication.storeID = null;
    }

    @Test
    public void addsANewGoodThenEditsIt() {
        list.findViewById(R.id.add_btn).performClick();
        CreateCommodityActivity form = form();
        edit(form, R.id.new_commodity_name_edit).setText("藤编椅");
        edit(form, R.id.new_commodity_prices_edit).setText("880");
        edit(form, R.id.new_commodity_comment_edit).setText("手工藤编");
        // title_rigth_btn saves; a successful save shows a toast and finishes the form.
        form.findViewById(R.id.title_rigth_btn).performClick();
        Wait.until(form::isFinishing);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // The new good comes first while the count stays 10, so the list reloads page 1 and does
        // not append.
        Wait.until(() -> lv.getCount() == 10 && "藤编椅".equals(item(0).name));
        assertEquals("手工藤编", item(0).comment);

        // After the reload the new good is at 0, so the good that was first before the add is now
        // at position 1.
        lv.performItemClick(lv.getChildAt(1), 1, 1); // 梳妆台, with its photo
        form = form();
        assertEquals("梳妆台", edit(form, R.id.new_commodity_name_edit).getText().toString());
        assertEquals("法式", edit(form, R.id.new_commodity_style_edit).getText().toString());
        assertEquals(2, ((GridView) form.findViewById(R.id.select_pic_gv)).getCount()); // the photo and the hidden add slot
        edit(form, R.id.new_commodity_prices_edit).setText("1490");
        form.findViewById(R.id.title_rigth_btn).performClick();
        // Saving an edit keeps the good's id and place: it stays at 1 with its one photo, and the
        // added good stays at 0.
        Wait.until(() -> "1490".equals(item(1).price));
        assertEquals("112", item(1).id); // the same good, no new one before it
        assertEquals("藤编椅", item(0).name);
        assertEquals(1, item(1).photo_data.size());
    }

    @Test
    public void anEmptyNameIsRefused() {
        list.findViewById(R.id.add_btn).performClick();
        CreateCommodityActivity form = form();
        // Only spaces count as no name, so the name is trimmed before it is checked and the form
        // stays open.
        edit(form, R.id.new_commodity_name_edit).setText("  ");
        form.findViewById(R.id.title_rigth_btn).performClick();
        assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    private CreateCommodityActivity form() {
        // getNextStartedActivity takes one recorded launch off the list, so each launch is read
        // only once.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(CreateCommodityActivity.class, intent).setup().get();
    }

    private static EditText edit(CreateCommodityActivity form, int id) {
        return (EditText) form.findViewById(id);
    }

    private CommodityInfo item(int position) {
        return (CommodityInfo) lv.getItemAtPosition(position);
    }
}
