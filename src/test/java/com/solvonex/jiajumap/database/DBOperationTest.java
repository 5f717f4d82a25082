/*
 * Round-trips entities through DBOperation on the Robolectric application context. The tests cover
 * promotions and the store summary, local promotion drafts, and monthly store statistics with
 * their per-day rows. Each test inserts, reads back, then calls a delete method and checks that
 * only the targeted rows or tables go. The active() helper fills every field of an ActiveEntity so
 * each column gets a value. The reads are expected to return rows in insertion order.
 */
package com.solvonex.jiajumap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.StoreCountEntity;
import com.solvonex.jiajumap.entity.StoreInfoEntity;
import com.solvonex.jiajumap.entity.StoreInfoSonEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBOperationTest {

    /**
     * JUnit builds a new test instance, and so a new DBOperation, for each test method; the exact
     * row counts asserted below expect no rows left over from another test.
     */
    private final DBOperation db = new DBOperation(RuntimeEnvironment.getApplication());

    private static ActiveEntity active(String id, String name) {
        ActiveEntity a = new ActiveEntity();
        a.setActiveId(id);
        a.setStoreId("1");
        a.setActiveType("2");
        a.setActiveName(name);
        a.setDiscount("8.5");
        // The two timestamps are 2678400 seconds, or 31 days, apart; the drafts test expects these
        // exact strings back from both getters.
        a.setStartTime("1767225600");
        a.setEndTime("1769904000");
        a.setStartTimeString("2026-01-01");
        a.setEndTimeString("2026-02-01");
        a.setActiveStatusString("进行中");
        return a;
    }

    @Test
    public void promotionsAndStoreInfoRoundTripAndTableDelete() {
        // Two promotions go in with one call; because the read-back keeps this order, index 0 is
        // "201".
        db.insertActive(Arrays.asList(active("201", "春季特价"), active("202", "满减")));
        List<ActiveEntity> actives = db.selectActive();
        assertEquals(2, actives.size());
        ActiveEntity a = actives.get(0);
        assertEquals("201", a.getActiveId());
        assertEquals("春季特价", a.getActiveName());
        assertEquals("8.5", a.getDiscount());
        assertEquals("2026-01-01", a.getStartTimeString());
        assertEquals("进行中", a.getActiveStatusString());

        StoreInfoSonEntity son = new StoreInfoSonEntity();
        son.setShop_name("木语家居旗舰店");
        son.setToday_view_count("12");
        son.setShop_fav_count("3");
        son.setShop_comment_count("4");
        son.setShop_view_count_by_month("310");
        StoreInfoEntity info = new StoreInfoEntity();
        info.setData(son);
        db.insertStoreInfo(info);
        StoreInfoSonEntity read = db.selectStoreInfo().getData();
        assertEquals("木语家居旗舰店", read.getShop_name());
        assertEquals("12", read.getToday_view_count());
        assertEquals("310", read.getShop_view_count_by_month());

        // deleteTable takes the table name as a string; the asserts after it show these two names
        // are the tables behind selectActive and selectStoreInfo.
        db.deleteTable("mall_active");
        db.deleteTable("store_info");
        assertTrue(db.selectActive().isEmpty());
        // An emptied store table still yields a StoreInfoEntity, only with null data, so callers
        // must check getData() rather than the returned object.
        assertNull(db.selectStoreInfo().getData());
    }

    @Test
    public void draftsRoundTripAndDeleteById() {
        // Drafts go in with a null activity id; the row read back supplies the draft id that
        // deleteDraftById uses below.
        db.insertLocalDraft(active(null, "草稿一"));
        db.insertLocalDraft(active(null, "草稿二"));
        List<ActiveEntity> drafts = db.selectLocalDraft();
        assertEquals(2, drafts.size());
        ActiveEntity first = drafts.get(0);
        assertEquals("草稿一", first.getActiveName());
        assertEquals("1767225600", first.getStartTime());
        assertEquals("1769904000", first.getEndTime());
        // one column holds each time: both forms come back from it
        assertEquals("1767225600", first.getStartTimeString());
        assertEquals("1769904000", first.getEndTimeString());
        assertEquals("8.5", first.getDiscount());

        // Deleting by draft id removes only that row; the second draft stays and becomes index 0.
        db.deleteDraftById(first.getDraftId());
        drafts = db.selectLocalDraft();
        assertEquals(1, drafts.size());
        assertEquals("草稿二", drafts.get(0).getActiveName());
    }

    @Test
    public void monthStatisticsRoundTripAndDeleteByMonthFlag() {
        for (String month : new String[] { "202601", "202602" }) {
            StoreCountEntity count = new StoreCountEntity();
            count.setMonthFlag(month);
            count.setStoreName("木语家居旗舰店");
            // Visits differ per month so the two summaries can be told apart: "202601" stores
            // "310", "202602" stores "320".
            count.setVisits(month.endsWith("1") ? "310" : "320");
            count.setCollects("3");
            count.setComments("4");
            db.insertStoreMonthInfo(count);
            // The day row comes from the month entity but is saved by its own call, tied to its
            // month by the month string passed to insertStoreMonthListInfo.
            StoreCountEntity.ItemData day = count.getItemData();
            day.setDate(month + "01");
            day.setVisits("10");
            day.setUserCount("7");
            db.insertStoreMonthListInfo(Arrays.asList(day), month);
        }
        StoreCountEntity month = db.selStoreMonthInfo("202601");
        assertEquals("木语家居旗舰店", month.getStoreName());
        assertEquals("310", month.getVisits());
        assertEquals("320", db.selStoreMonthInfo("202602").getVisits());
        List<StoreCountEntity.ItemData> days = db.selStoreMonthListInfo("202601");
        assertEquals(1, days.size());
        assertEquals("20260101", days.get(0).getDate());
        assertEquals("10", days.get(0).getVisits());
        assertEquals("7", days.get(0).getUserCount());

        // Each delete targets a different table and month, so the asserts can show that each
        // touches only its own table and month: 202601's summary and 202602's day row must
        // survive.
        db.deleteStoreList("202601");
        db.deleteStoreInfo("202602");
        assertTrue(db.selStoreMonthListInfo("202601").isEmpty());
        assertEquals(1, db.selStoreMonthListInfo("202602").size());
        // A month whose summary was deleted still gives an entity, with null fields, rather than
        // null.
        assertNull(db.selStoreMonthInfo("202602").getVisits());
        assertEquals("310", db.selStoreMonthInfo("202601").getVisits());
    }
}
