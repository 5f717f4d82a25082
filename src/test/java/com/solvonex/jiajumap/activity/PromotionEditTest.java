/*
 * Robolectric tests of the promotion edit page as reached from the promotion list. setUp opens the
 * list with its first page loaded from the stub server. Each test clicks into the edit page and
 * builds it from the intent the list started. It then either saves and returns to the list, which
 * reloads, and checks row 0, or stays on the page to check that the title is required. The list
 * controller and its ListView are fields shared by the helpers and set again for every test.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveInfo;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionEditTest {

    /**
     * Kept as a controller, not just the activity, so the list can be paused and stopped while the
     * edit page runs and restarted after it.
     */
    private ActivityController<ActiveManagerActivity> list;
    /**
     * Looked up once, since restart keeps the same activity and views, and a reload shows up as a
     * new adapter object on this view.
     */
    private ListView lv;

    @Before
    public void setUp() {
        StubServer.start();
        // The row ids and counts asserted below assume the stub's starting data, so reset comes
        // before any page is opened.
        StubServer.reset();
        // openList returns only once the first page of 10 rows is in the adapter.
        list = PromotionSteps.openList();
        lv = list.get().findViewById(R.id.active_list_lv);
    }

    @After
    public void tearDown() {
        LoginTest.clearSession();
    }

    /** Opens the edit page from the started intent, as the list hands over to it. */
    private ActiveEditActivity openEdit() {
        // Takes the intent recorded by the most recent click, so this must follow the click that
        // starts the edit page.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Puts the list into the stopped state that restart().resume() in saveAndReturn leaves
        // from, as when one page covers another.
        list.pause().stop();
        return Robolectric.buildActivity(ActiveEditActivity.class, intent).setup().get();
    }

    /** Saves, waits for the page to close and goes back to the list, which refreshes. */
    private void saveAndReturn(ActiveEditActivity edit) {
        // On the edit page this id is the save button; on the list page the same id is the add
        // button.
        edit.findViewById(R.id.title_rigth_btn).performClick();
        // Saving goes through the network, so the test waits for the page to finish rather than
        // checking right away.
        Wait.until(edit::isFinishing);
        assertTrue(JApplication.activeIsFrush);
        // The old adapter is kept so that the wait below ends only once a reload has put in a new
        // one. A row count would not work, because an edit leaves it at 10.
        Object before = lv.getAdapter();
        list.restart().resume();
        Wait.until(() -> lv.getAdapter() != before);
    }

    /**
     * Sets the field's text directly, with no key events, which is enough for the page to read it
     * on save.
     */
    private static void type(ActiveEditActivity edit, int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    @Test
    public void createsANewPromotion() {
        list.get().findViewById(R.id.title_rigth_btn).performClick();
        ActiveEditActivity edit = openEdit();
        // With an intent that carries no promotion, the page shows its new-promotion heading.
        assertEquals("新增促销", ((TextView) edit.findViewById(R.id.title_tv)).getText().toString());

        ((Spinner) edit.findViewById(R.id.create_active_type_sp)).setSelection(0); // 特价
        // Spinner position 0 is the special-price type, whose price fields are shown while the
        // discount field is hidden. It is saved as type "1", so the position is one less than the
        // type code.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.create_active_price_level).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.create_active_discount_level).getVisibility());
        type(edit, R.id.create_active_name_edt, "茶几特价");
        type(edit, R.id.create_active_desc_edt, "实木茶几限时特价");
        type(edit, R.id.create_active_price_edt, "999");
        type(edit, R.id.create_active_current_price_edt, "799");
        // The click shows a DatePickerDialog, which is taken from the shadow as the latest dialog.
        edit.findViewById(R.id.create_active_start_date_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 6 shows as 07 in the button text.
        picker.updateDate(2024, 6, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive click queued on the main looper before the button text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-07-01",
                ((TextView) edit.findViewById(R.id.create_active_start_date_btn)).getText().toString());

        saveAndReturn(edit);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // After the reload the new promotion is the first row, ahead of the ten that were there.
        ActiveInfo created = (ActiveInfo) lv.getAdapter().getItem(0);
        assertEquals("茶几特价", created.title);
        // Spinner position 0 becomes type "1".
        assertEquals("1", created.type);
        assertEquals("实木茶几限时特价", created.description);
        assertEquals("999", created.price);
        // The current-price field is stored as dest_price, and the price field as price.
        assertEquals("799", created.dest_price);
        assertEquals("2024-07-01", created.start_time);
    }

    @Test
    public void editsTheRowItOpensFrom() {
        // getView with no recycled view builds a fresh row for position 0. Its edit button starts
        // the edit page for that row's promotion.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.active_manager_item_edit_btn).performClick();
        ActiveEditActivity edit = openEdit(); // 212, 梳妆台八折, 折扣 8
        assertEquals("编辑促销", ((TextView) edit.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("梳妆台八折", ((EditText) edit.findViewById(R.id.create_active_name_edt)).getText().toString());
        // Type "2", the discount type, gives spinner position 1, again one less than the code.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.create_active_type_sp)).getSelectedItemPosition());
        assertEquals("8", ((EditText) edit.findViewById(R.id.create_active_discount_edt)).getText().toString());
        // For the discount type, the price fields are hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.create_active_price_level).getVisibility());
        assertEquals("2024-06-12",
                ((TextView) edit.findViewById(R.id.create_active_end_date_btn)).getText().toString());

        type(edit, R.id.create_active_name_edt, "梳妆台七五折");
        // A decimal discount is accepted and kept as the same text.
        type(edit, R.id.create_active_discount_edt, "7.5");
        saveAndReturn(edit);
        ActiveInfo edited = (ActiveInfo) lv.getAdapter().getItem(0);
        // The id is unchanged, so the save updated row 212 rather than adding a row.
        assertEquals("212", edited.id);
        assertEquals("梳妆台七五折", edited.title);
        assertEquals("7.5", edited.discount);
        // The count stays 10 after the edit, where a create would have made it 11.
        assertEquals(10, lv.getAdapter().getCount());
    }

    @Test
    public void refusesAnEmptyTitle() {
        list.get().findViewById(R.id.title_rigth_btn).performClick();
        ActiveEditActivity edit = openEdit();
        // Save is pressed with the name field still empty.
        edit.findViewById(R.id.title_rigth_btn).performClick();
        assertEquals("促销名称不能为空", ShadowToast.getTextOfLatestToast());
        // The page stays open after the refusal so the title can be filled in.
        assertFalse(edit.isFinishing());
    }
}
