/*
 * Robolectric tests of the list and grid adapters, hosted in a plain Activity. StoreCountAdapter
 * binds each day's date, visits and user count, and reuses a recycled row. SelectPicAdapter shows
 * pictures with delete marks and an add cell for the empty-string entry at the end. Tapping a
 * picture publishes the list and index on JApplication and starts the picture viewer, and deleting
 * removes the entry from the big, thumbnail and md5 lists together. The last test holds the
 * AsyncTask executor so that deletes happen while picture loads are still pending, for both
 * picture adapters. tearDown resets the JApplication picture statics that the clicks set.
 */
package com.solvonex.jiajumap.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.Wait;
import com.solvonex.jiajumap.activity.PictureViewActivity;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.StoreCountEntity;
import com.solvonex.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * A bare Activity is enough to inflate rows and to record the activities they start.
     */
    private Activity activity;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clicking a picture sets these statics, so they are reset to keep them from carrying into
        // the next test.
        JApplication.pictrueList = null;
        JApplication.pictrueSelectIdx = 0;
    }

    @Test
    public void storeCountRowsShowDateVisitsAndUsers() {
        StoreCountEntity count = new StoreCountEntity();
        List<StoreCountEntity.ItemData> days = new ArrayList<StoreCountEntity.ItemData>();
        for (String date : new String[] { "20260101", "20260102" }) {
            StoreCountEntity.ItemData day = count.getItemData();
            day.setDate(date);
            // For the second day, substring(6) gives 02, so visits become 020, and substring(7)
            // gives 2 as the user count.
            day.setVisits(date.substring(6) + "0");
            day.setUserCount(date.substring(7));
            days.add(day);
        }
        ListView list = new ListView(activity);
        StoreCountAdapter adapter = new StoreCountAdapter(activity, days);
        list.setAdapter(adapter);
        // With no recycled view, position 1 inflates a new row.
        View row = adapter.getView(1, null, list);
        assertEquals("20260102", ((TextView) row.findViewById(R.id.store_count_item_date_tv)).getText().toString());
        assertEquals("020", ((TextView) row.findViewById(R.id.store_count_item_visits_tv)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.store_count_item_user_tv)).getText().toString());
        // a recycled row shows the other item
        assertSame(row, adapter.getView(0, row, list));
        assertEquals("20260101", ((TextView) row.findViewById(R.id.store_count_item_date_tv)).getText().toString());
    }

    @Test
    public void selectPicShowsPicturesAddCellLastOpensAndDeletes() {
        String pic1 = "http://e.host.example/images/shop1-1.png";
        String pic2 = "http://e.host.example/images/shop1-2.png";
        // The trailing empty string is the add cell. thumbs is a separate copy so that deletes can
        // be checked on each list.
        LinkedList<String> big = new LinkedList<String>(Arrays.asList(pic1, pic2, ""));
        LinkedList<String> thumbs = new LinkedList<String>(big);
        // There is one md5 per picture and none for the add cell, in the same order as the
        // pictures.
        List<String> md5s = new ArrayList<String>(Arrays.asList("md5-1", "md5-2"));
        GridView grid = new GridView(activity);
        activity.setContentView(grid);
        SelectPicAdapter adapter = new SelectPicAdapter(activity, big, thumbs, null, grid);
        // With editing on, picture cells show their delete mark.
        adapter.setEditable(true);
        adapter.setImgMd5s(md5s);
        final boolean[] addTapped = { false };
        // A one-element array lets the lambda record the tap, because captured locals must be
        // effectively final.
        adapter.setOnCLickSlctPicListener(() -> addTapped[0] = true);
        grid.setAdapter(adapter);

        View[] cells = new View[3];
        for (int i = 0; i < 3; i++) {
            cells[i] = adapter.getView(i, null, grid);
        }
        final ImageView first = (ImageView) cells[0].findViewById(R.id.imageView1);
        // The first picture loads from the stub server asynchronously.
        Wait.until(() -> first.getDrawable() != null);
        assertEquals(View.VISIBLE, cells[0].findViewById(R.id.del).getVisibility());
        // The add cell shows the select-picture drawable, and its delete mark below is INVISIBLE
        // rather than GONE.
        assertEquals(R.drawable.azq_btn_select_pic,
                shadowOf(((ImageView) cells[2].findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, cells[2].findViewById(R.id.del).getVisibility());

        cells[1].performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer receives the adapter's own list object, not a copy, together with the tapped
        // index 1.
        assertSame(big, JApplication.pictrueList);
        assertEquals(1, JApplication.pictrueSelectIdx);
        cells[2].performClick();
        // Tapping the add cell calls the listener instead of opening the viewer.
        assertTrue(addTapped[0]);

        cells[0].findViewById(R.id.del).performClick();
        // Deleting position 0 drops the first entry from all three lists, leaving the second
        // picture and the add cell.
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList(pic2, ""), big);
        assertEquals(Arrays.asList(pic2, ""), thumbs);
        assertEquals(Arrays.asList("md5-2"), md5s);
    }

    @Test
    public void picturesLoadingWhileDeletedLeaveTheAddCellAsItIs() throws IOException {
        File pic = new File(activity.getCacheDir(), "sofa.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A real 60×40 PNG is written to the cache so the adapters load a local file.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PausedExecutorService loads = new PausedExecutorService();
        // The paused executor holds every AsyncTask load until runAll, so the loads are still
        // pending during the deletes.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        // Pass 0 checks SelectPicAdapter and pass 1 checks NewSelectPicAdapter on the same steps.
        for (int i = 0; i < 2; i++) {
            List<String> big = new LinkedList<String>(Arrays.asList(pic.getPath(), pic.getPath(), ""));
            List<String> thumbs = new LinkedList<String>(big);
            GridView grid = new GridView(activity);
            BaseAdapter adapter = i == 0 ? new SelectPicAdapter(activity, big, thumbs, null, grid)
                    : new NewSelectPicAdapter(activity, big, thumbs, null, grid, false);
            // Building both picture cells starts both loads, and the first cell is kept for the
            // clicks and the final check.
            View first = adapter.getView(0, null, grid);
            adapter.getView(1, null, grid);
            // both local pictures are still loading when the user deletes the first cell twice
            first.findViewById(R.id.del).performClick();
            adapter.getView(0, null, grid);
            first.findViewById(R.id.del).performClick();
            // After two deletes only the add cell is left, and it is built once more.
            adapter.getView(0, null, grid);
            // The held loads finish only now, after both of their pictures have been deleted.
            loads.runAll();
            Wait.until(() -> true);
            assertEquals(1, adapter.getCount());
            // The first cell still shows the add drawable, and no finished load has replaced it
            // with the picture.
            assertEquals(R.drawable.azq_btn_select_pic,
                    shadowOf(((ImageView) first.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        }
    }
}
