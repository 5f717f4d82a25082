/*
 * Robolectric test of a screen whose grid adapter supplies the four home menu labels, and whose
 * item click shows a toast naming the tapped position and its label.
 */
package com.solvonex.jiajumap.activity;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solvonex.jiajumap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewLoginTest {

    @Test
    public void gridShowsFourFunctionsAndSaysWhichWasTapped() {
        NewLoginActivity activity = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.new_home_menu_view);
        ListAdapter adapter = grid.getAdapter();
        String[] names = { "消息列表", "商品管理", "公告管理", "店铺管理" };
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < 4; i++) {
            // Views come straight from the adapter with no recycled view, so the check does not
            // depend on layout.
            TextView name = (TextView) adapter.getView(i, null, grid).findViewById(R.id.new_home_item_menu_txt);
            assertEquals(names[i], name.getText().toString());
        }
        grid.performItemClick(adapter.getView(2, null, grid), 2, 2);
        // The toast reports the zero-based position, so index 2 is the third label.
        assertEquals("点击了第2个,内容为公告管理", ShadowToast.getTextOfLatestToast());
    }
}
