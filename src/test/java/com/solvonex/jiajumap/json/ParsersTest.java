/*
 * Feeds hand-built server replies to the app's JSON parsers and request-body builders, and checks
 * the entities they return. reply() wraps data in the {status, msg, data} envelope with a chosen
 * status. Each test then tries a success status, a wrong status, empty text, an HTML error page
 * and missing keys, and expects null for most failures. The success status is "100" for some
 * parsers and "1" for others, such as UploadPicParse and ActiveSubmitParse.parseRong.
 * ActiveTypeParse and ActiveManagerParse share JApplication.sActiveType, which tearDown sets back
 * to null after every test.
 */
package com.solvonex.jiajumap.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.LoginEntity;
import com.solvonex.jiajumap.entity.RongEntity;
import com.solvonex.jiajumap.entity.StoreCountEntity;
import com.solvonex.jiajumap.entity.StoreInfoEntity;
import com.solvonex.jiajumap.entity.UploadPicEntity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The exact text both createRongJson methods must produce for an empty RongEntity: these three
     * keys in this order, each an empty string rather than left out.
     */
    private static final String EMPTY_RONG = "{\"user_id\":\"\",\"account_type\":\"\",\"device_id\":\"\"}";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        JApplication.sActiveType = null;
    }

    /**
     * With null data the "data" key is left out altogether, which is how a test sends a reply that
     * has only status and msg.
     */
    private static String reply(String status, Object data) throws Exception {
        JSONObject o = new JSONObject().put("status", status).put("msg", "ok");
        return data == null ? o.toString() : o.put("data", data).toString();
    }

    @Test
    public void activeManagerParse() throws Exception {
        // Every key the parser reads gets the value key + "-v", so each assertion shows which JSON
        // key feeds which getter; for example, shop_id feeds getStoreId.
        String[] keys = { "active_id", "shop_id", "active_type", "active_name", "active_desp", "start_time",
                "end_time", "apply_time", "examine_time", "examine_person", "active_md5", "active_ext", "is_free",
                "refuse_reason", "active_status", "discount", "full_account", "minus_account", "pic_url",
                "start_time_string", "end_time_string", "active_status_string" };
        JSONObject item = new JSONObject();
        for (String k : keys) {
            item.put(k, k + "-v");
        }
        List<ActiveEntity> list = ActiveManagerParse.parse(reply("100", new JSONArray().put(item)));
        assertEquals(1, list.size());
        assertEquals("active_id-v", list.get(0).getActiveId());
        assertEquals("shop_id-v", list.get(0).getStoreId());
        assertEquals("active_status_string-v", list.get(0).getActiveStatusString());

        // Empty text, a failure status and non-JSON all give null rather than throwing; parseRong
        // likewise gives null for a bare JSON array.
        assertNull(ActiveManagerParse.parse(""));
        assertNull(ActiveManagerParse.parse(reply("1", new JSONArray().put(item))));
        assertNull(ActiveManagerParse.parse("<html>502 Bad Gateway</html>"));
        assertNull(ActiveManagerParse.parseRong("[]"));
        // one missing key drops the whole list; the type names loaded earlier stay
        item.remove("pic_url");
        // tearDown nulls sActiveType after each test, so this put needs the map to have been
        // created since, as the parse calls above are expected to do.
        JApplication.sActiveType.put("1", "特价");
        assertNull(ActiveManagerParse.parse(reply("100", new JSONArray().put(item))));
        assertEquals("特价", JApplication.sActiveType.get("1"));
    }

    @Test
    public void activeTypeParseFillsSharedMap() throws Exception {
        JSONArray types = new JSONArray()
                .put(new JSONObject().put("id", "1").put("name", "特价"))
                .put(new JSONObject().put("id", "2"))
                .put(new JSONObject().put("id", "3").put("name", "抽奖"));
        ActiveTypeParse.parse(reply("100", types));
        // the element without a name stops the loop; what came before it stays
        assertEquals(1, JApplication.sActiveType.size());
        assertEquals("特价", JApplication.sActiveType.get("1"));

        // Empty text leaves the map as it was, while a reply with a failure status leaves it empty
        // even though it carries three types.
        ActiveTypeParse.parse("");
        assertEquals(1, JApplication.sActiveType.size());
        ActiveTypeParse.parse(reply("1", types));
        assertTrue(JApplication.sActiveType.isEmpty());
        // No assertion follows: this call only has to not throw on an HTML page.
        ActiveTypeParse.parse("<html>502 Bad Gateway</html>");
    }

    @Test
    public void storeCountParse() throws Exception {
        // One day of statistics; stat_date becomes the item's date and user_count its user count.
        JSONObject day = new JSONObject().put("stat_date", "20260101").put("view_count", "10")
                .put("user_count", "7").put("phone_count", "2");
        JSONObject data = new JSONObject().put("month_fav_count", "3").put("month_comment_count", "4")
                .put("month_view_count", "310").put("current_mon_stat", new JSONArray().put(day));
        // The envelope's status is kept on the entity; month_view_count becomes visits and
        // month_fav_count becomes collects.
        StoreCountEntity count = StoreCountParse.parse(reply("100", data));
        assertEquals("100", count.getStatus());
        assertEquals("310", count.getVisits());
        assertEquals("3", count.getCollects());
        assertEquals("20260101", count.getCountList().get(0).getDate());
        assertEquals("7", count.getCountList().get(0).getUserCount());

        assertNull(StoreCountParse.parse(null));
        assertNull(StoreCountParse.parse("<html>502 Bad Gateway</html>"));
        assertNull(StoreCountParse.parse(reply("0", data)));
        // Dropping only month_view_count makes the whole parse give null, so this key is required.
        data.remove("month_view_count");
        assertNull(StoreCountParse.parse(reply("100", data)));
    }

    @Test
    public void storeInfoAndUploadPicParse() throws Exception {
        // StoreInfoParse never checks success
        StoreInfoEntity info = StoreInfoParse.parse(reply("0", null));
        assertEquals("0", info.getStatus());
        assertEquals("ok", info.getMsg());
        assertNull(StoreInfoParse.parse(""));
        assertNull(StoreInfoParse.parse("<html>502 Bad Gateway</html>"));
        // A reply without msg gives null, so StoreInfoParse needs msg even though it ignores the
        // value of status.
        assertNull(StoreInfoParse.parse("{\"status\":\"100\"}"));

        JSONObject pic = new JSONObject().put("md5", "d6fec416").put("ext", "png")
                .put("url", "http://e.host.example/images/up-1.png");
        // Upload replies succeed on status "1", not the "100" used above; md5, ext and url are
        // copied from data unchanged, and status "0" gives null.
        UploadPicEntity up = UploadPicParse.parse(reply("1", pic));
        assertEquals("1", up.getStatus());
        assertEquals("d6fec416", up.getMd5());
        assertEquals("png", up.getExt());
        assertEquals("http://e.host.example/images/up-1.png", up.getUrl());
        assertNull(UploadPicParse.parse(null));
        assertNull(UploadPicParse.parse("<html>502 Bad Gateway</html>"));
        assertNull(UploadPicParse.parse(reply("0", null)));
    }

    @Test
    public void activeSubmitBuildsBodiesAndReadsReplies() throws Exception {
        ActiveEntity entity = new ActiveEntity();
        entity.setStoreId("1");
        entity.setActiveName("春季特价");
        JSONObject body = new JSONObject(ActiveSubmitParse.createJson(entity));
        // For an entity with only two fields set, createJson still writes 18 keys, with unset ones
        // such as minus_account as empty strings.
        assertEquals(18, body.length());
        assertEquals("1", body.getString("shop_id"));
        assertEquals("春季特价", body.getString("active_name"));
        assertEquals("", body.getString("minus_account"));

        // A null password leaves the "password" key out entirely, unlike createJson's empty
        // strings.
        JSONObject login = new JSONObject(ActiveSubmitParse.createLoginJson("13800000001", null));
        assertEquals("13800000001", login.getString("mobile"));
        assertFalse(login.has("password"));
        assertEquals(EMPTY_RONG, ActiveSubmitParse.createRongJson(new RongEntity()));

        // On success parse gives an empty list, not null, so callers tell success (empty list)
        // from failure (null).
        List<ActiveEntity> ok = ActiveSubmitParse.parse(reply("100", null));
        assertNotNull(ok);
        assertTrue(ok.isEmpty());
        assertNull(ActiveSubmitParse.parse(reply("1", null)));
        assertNull(ActiveSubmitParse.parse("<html>502 Bad Gateway</html>"));
        assertNull(ActiveSubmitParse.parse(""));

        JSONObject token = new JSONObject().put("rong_uid", "1001").put("token", "tk-1001");
        // parseRong reverses the status rule of parse: "1" succeeds and "100" fails, and it
        // returns the token string rather than an entity.
        assertEquals("tk-1001", ActiveSubmitParse.parseRong(reply("1", token)));
        assertNull(ActiveSubmitParse.parseRong(reply("100", token)));
        assertNull(ActiveSubmitParse.parseRong("[1]"));
        assertNull(ActiveSubmitParse.parseRong(""));
        // Without the token key the reply counts as failed even with status "1".
        token.remove("token");
        assertNull(ActiveSubmitParse.parseRong(reply("1", token)));
    }

    @Test
    public void loginParse() throws Exception {
        // Besides returning the entity, a successful login leaves shop_id in the USER_INFO
        // preferences under STORE_ID.
        LoginEntity login = LoginParse.parse(context, reply("100", new JSONObject().put("shop_id", "1")));
        assertEquals("1", login.getStoreId());
        assertEquals("1", context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getString("STORE_ID", null));
        // a non-success status still gives an entity, without the store id
        login = LoginParse.parse(context, reply("0", null));
        assertNotNull(login);
        assertNull(login.getStoreId());
        assertNull(LoginParse.parse(context, ""));
        assertNull(LoginParse.parse(context, "<html>502 Bad Gateway</html>"));
        // JSON without a status key gives null.
        assertNull(LoginParse.parse(context, "{\"msg\":\"ok\"}"));
        // an error page instead of JSON is a failed login, not a crash
        assertNull(LoginParse.parseLoginResult(context, "<html>502 Bad Gateway</html>"));
        // LoginParse has its own createRongJson, held to the same output as ActiveSubmitParse's.
        assertEquals(EMPTY_RONG, LoginParse.createRongJson(new RongEntity()));
    }
}
