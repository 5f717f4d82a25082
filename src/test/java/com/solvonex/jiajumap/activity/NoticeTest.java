/*
 * Robolectric tests of the shop notice editor, opened with the intent the home grid's third item
 * starts after a real login. open builds the editor from that intent and waits until the notice
 * fetched from the stub server fills the text box. The tests cover switching between view and edit
 * mode with the title's right button, saving and reloading, the 100-character limit, and the
 * confirm dialog on back while editing.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Captured once per test in setUp; each open builds a new editor from it, and that editor
     * fetches the notice again.
     */
    private Intent noticeIntent;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, LoginTest.login("13800000001", "abc123"))
                .setup().get();
        GridView grid = (GridView) home.findViewById(R.id.new_home_menu_view);
        // Position 2 is the notice item, which starts CreateNoticeActivity.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        noticeIntent = shadowOf(home).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        LoginTest.clearSession();
    }

    private CreateNoticeActivity open() {
        CreateNoticeActivity activity = Robolectric.buildActivity(CreateNoticeActivity.class, noticeIntent).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.new_notice_edit);
        // The notice arrives asynchronously, so open returns only once the text box is filled.
        Wait.until(() -> edit.length() > 0);
        return activity;
    }

    @Test
    public void noticeIsEditedAndSaved() {
        CreateNoticeActivity activity = open();
        EditText edit = (EditText) activity.findViewById(R.id.new_notice_edit);
        Button right = (Button) activity.findViewById(R.id.title_rigth_btn);
        assertEquals("本店周末全场九折，欢迎光临！", edit.getText().toString());
        // In view mode, the box cannot take focus and the right button offers to edit.
        assertFalse(edit.isFocusable());
        assertEquals("修改", right.getText().toString());

        // The first click switches to edit mode. The second saves, and the label returns only
        // after the save completes, hence the wait.
        right.performClick();
        assertEquals("保存", right.getText().toString());
        assertTrue(edit.isFocusable());
        edit.setText("新品上市，全场八折");
        right.performClick();
        Wait.until(() -> "修改".equals(right.getText().toString()));
        assertFalse(edit.isFocusable());

        // A fresh editor fetches the notice again, so seeing the new text shows it was stored by
        // the server.
        EditText reloaded = (EditText) open().findViewById(R.id.new_notice_edit);
        assertEquals("新品上市，全场八折", reloaded.getText().toString());
        assertTrue(StubServer.overHttps("/city/shop/updatenotice"));
        assertTrue(StubServer.overHttps("/city/shop/getnotice"));
    }

    @Test
    public void textOverOneHundredCharactersIsCut() {
        CreateNoticeActivity activity = open();
        EditText edit = (EditText) activity.findViewById(R.id.new_notice_edit);
        activity.findViewById(R.id.title_rigth_btn).performClick();
        StringBuilder full = new StringBuilder();
        // Builds exactly 100 letters cycling a to z; for example, i = 26 gives 'a' again.
        for (int i = 0; i < 100; i++) {
            full.append((char) ('a' + i % 26));
        }
        edit.setText(full);
        edit.setSelection(100);
        // Inserting at the end of a full box is rejected: the text stays unchanged and the cursor
        // stays at 100.
        edit.getText().insert(edit.getSelectionStart(), "x");

        assertEquals(full.toString(), edit.getText().toString());
        assertEquals(100, edit.getSelectionStart());

        // a longer text set at once, as a notice from the server or a paste, keeps its first 100
        edit.setText(full + "yz");
        assertEquals(full.toString(), edit.getText().toString());
    }

    @Test
    public void backWhileEditingAsksBeforeLeaving() {
        CreateNoticeActivity activity = open();
        activity.findViewById(R.id.title_rigth_btn).performClick();
        // Back while in edit mode shows a confirm dialog instead of finishing.
        activity.findViewById(R.id.back_btn).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认返回", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, which finishes the editor.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
