/*
 * Part of the stand-in for the app's servers (see StubServer): the merchant API, JSON over http
 * and https. /city/... answers {errno, errmsg, data} (errno 0 is success); /api/... answers
 * {status, msg, data} (status "1" is success), as the app's entities read them. The field names
 * are the ones the app's callers send and its entities and parsers read.
 */
package com.solvonex.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

final class MerchantApi {

    /** Goods per page of /city/item/list. */
    static final int ITEM_PAGE_SIZE = 10;
    /** Promotions per page of /api/activity/list. */
    static final int ACTIVITY_PAGE_SIZE = 10;

    private static final String[] SHOP_FIELDS = { "name", "address", "category", "city_id", "tel",
            "main_contacter", "main_contact_phone", "longitude", "latitude" };
    private static final String[] ITEM_FIELDS = { "name", "price", "category", "status", "material",
            "style", "comment", "discount_price" };
    private static final String[] ACTIVITY_FIELDS = { "type", "title", "description", "start_time",
            "end_time", "discount", "price", "dest_price", "lottery_time", "item_id" };

    private final Store st;
    private final Random random = new Random();

    MerchantApi(Store st) {
        this.st = st;
    }

    /** Answers the JSON for a merchant path, or null when the path is not one of them. */
    JSONObject handle(Req r) {
        switch (r.path) {
        case "/city/user/login": return login(r);
        case "/city/sms/send": return smsSend(r);
        case "/city/shop/save": return shopSave(r);
        case "/city/shop/get": return shopGet(r);
        case "/city/shop/getnotice": return getNotice(r);
        case "/city/shop/updatenotice": return updateNotice(r);
        case "/city/item/list": return itemList(r);
        case "/city/item/info": return itemInfo(r);
        case "/city/item/del": return itemDel(r);
        case "/city/item/save": return itemSave(r);
        case "/api/image/upload": return upload(r);
        case "/api/shop/my": return shopMy(r);
        case "/api/activity/types": return ok1(new JSONArray(new ArrayList<Object>(st.activityTypes)));
        case "/api/activity/list": return activityList(r);
        case "/api/activity/del": return activityDel(r);
        case "/api/activity/save": return activitySave(r);
        default: return null;
        }
    }

    // ---- /city/user, /city/sms

    private JSONObject login(Req r) {
        String mobile = r.p("mobile");
        String password = r.p("password");
        if (mobile.isEmpty() || password.isEmpty()) {
            return err(1000, "手机号和密码不能为空");
        }
        JSONObject u = Store.find(st.users, "mobile", mobile);
        if (u == null || !password.equals(u.getString("password"))) {
            return err(1001, "手机号或密码错误");
        }
        st.lastLoginUid = u.getString("uid");
        JSONObject data = new JSONObject(true);
        data.put("z_key", u.getString("z_key"));
        data.put("z_ticket", u.getString("z_ticket"));
        data.put("uid", u.getString("uid"));
        data.put("mobile", u.getString("mobile"));
        List<JSONObject> shops = st.shopsOf(u.getString("uid"));
        if (!shops.isEmpty()) {
            JSONArray shopData = new JSONArray();
            for (JSONObject s : shops) {
                JSONObject o = new JSONObject(true);
                o.put("shop_id", s.getString("shop_id"));
                o.put("shop_name", s.getString("name"));
                o.put("shop_url", s.getString("shop_url"));
                shopData.add(o);
            }
            data.put("shop_data", shopData);
        }
        return ok(data);
    }

    private JSONObject smsSend(Req r) {
        String mobile = r.p("mobile");
        if (mobile.isEmpty()) {
            return err(1000, "手机号不能为空");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        st.smsCodes.put(mobile, code);
        // No text message is sent here; the code is only printed to standard output, and
        // /city/shop/save checks the pin against the code kept in smsCodes.
        System.out.println("【短信】发往 " + mobile + "：您的验证码是 " + code + "，请勿告诉他人。");
        JSONObject data = new JSONObject(true);
        data.put("mobile", mobile);
        return ok(data);
    }

    // ---- /city/shop

    private JSONObject shopSave(Req r) {
        JSONObject owner = st.user(r.p("own_uid"));
        if (owner == null) {
            return err(1002, "用户未登录");
        }
        JSONObject shop;
        if (!r.p("shop_id").isEmpty()) {
            shop = st.shop(r.p("shop_id"));
            if (shop == null) {
                return err(2001, "店铺不存在");
            }
            if (!owner.getString("uid").equals(shop.getString("owner"))) {
                return err(1003, "无权操作该店铺");
            }
            if (r.has("name") && r.p("name").isEmpty()) {
                return err(1000, "店铺名称不能为空");
            }
            for (String f : SHOP_FIELDS) {
                if (r.has(f)) {
                    shop.put(f, r.p(f));
                }
            }
            if (r.has("photo")) {
                shop.put("photo", splitUrls(r.p("photo")));
            }
        } else {
            String mobile = r.p("mobile");
            if (mobile.isEmpty()) {
                return err(1000, "手机号不能为空");
            }
            String code = st.smsCodes.get(mobile);
            if (code == null || !code.equals(r.p("pin"))) {
                return err(1004, "验证码错误");
            }
            for (String f : new String[] { "name", "address", "category", "city_id" }) {
                if (r.p(f).isEmpty()) {
                    return err(1000, "店铺信息不完整");
                }
            }
            st.smsCodes.remove(mobile);
            shop = new JSONObject(true);
            String id = String.valueOf(st.nextShopId++);
            shop.put("shop_id", id);
            shop.put("owner", owner.getString("uid"));
            shop.put("mobile", mobile);
            for (String f : SHOP_FIELDS) {
                shop.put(f, r.p(f));
            }
            shop.put("photo", splitUrls(r.p("photo")));
            shop.put("notice", "");
            shop.put("shop_url", "http://shop.example/shop/" + id);
            st.shops.add(shop);
        }
        JSONObject data = new JSONObject(true);
        data.put("shop_id", shop.getString("shop_id"));
        data.put("shop_url", shop.getString("shop_url"));
        return ok(data);
    }

    private JSONObject shopGet(Req r) {
        if (st.user(r.p("own_uid")) == null) {
            return err(1002, "用户未登录");
        }
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return err(2001, "店铺不存在");
        }
        JSONObject data = new JSONObject(true);
        data.put("shop_id", shop.getString("shop_id"));
        for (String f : SHOP_FIELDS) {
            data.put(f, shop.getString(f));
        }
        data.put("mobile", shop.getString("mobile"));
        data.put("shop_url", shop.getString("shop_url"));
        JSONArray photos = shop.getJSONArray("photo");
        JSONArray photoUrl = new JSONArray();
        for (int i = 0; i < photos.size(); i++) {
            photoUrl.add(imageInfo(photos.getString(i)));
        }
        data.put("photo", photos);
        data.put("photo_url", photoUrl);
        return ok(data);
    }

    private JSONObject getNotice(Req r) {
        if (st.user(r.p("own_uid")) == null) {
            return err(1002, "用户未登录");
        }
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return err(2001, "店铺不存在");
        }
        return ok(notice(shop));
    }

    private JSONObject updateNotice(Req r) {
        JSONObject owner = st.user(r.p("own_uid"));
        if (owner == null) {
            return err(1002, "用户未登录");
        }
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return err(2001, "店铺不存在");
        }
        if (!owner.getString("uid").equals(shop.getString("owner"))) {
            return err(1003, "无权操作该店铺");
        }
        if (!r.has("notice")) {
            return err(1000, "公告内容不能为空");
        }
        shop.put("notice", r.p("notice"));
        return ok(notice(shop));
    }

    private static JSONObject notice(JSONObject shop) {
        JSONObject data = new JSONObject(true);
        data.put("shop_id", shop.getString("shop_id"));
        data.put("notice", shop.getString("notice"));
        return data;
    }

    // ---- /city/item

    private JSONObject itemList(Req r) {
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return err(2001, "店铺不存在");
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(r.p("page")));
        } catch (NumberFormatException e) {
            // no page: the first
        }
        List<JSONObject> all = newestFirst(st.items, shop.getString("shop_id"));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * ITEM_PAGE_SIZE; i < Math.min(all.size(), page * ITEM_PAGE_SIZE); i++) {
            list.add(itemView(all.get(i)));
        }
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("size", ITEM_PAGE_SIZE);
        data.put("total", all.size());
        data.put("list", list);
        return ok(data);
    }

    private JSONObject itemInfo(Req r) {
        if (st.session(r.p("z_key"), r.p("z_ticket")) == null) {
            return err(1002, "用户未登录");
        }
        JSONObject item = st.item(r.p("id"));
        if (item == null) {
            return err(3001, "商品不存在");
        }
        return ok(itemView(item));
    }

    private JSONObject itemDel(Req r) {
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return err(2001, "店铺不存在");
        }
        List<String> ids = new ArrayList<String>();
        for (String id : r.p("ids").split(",")) {
            ids.add(id.trim());
        }
        int count = 0;
        for (Iterator<JSONObject> it = st.items.iterator(); it.hasNext();) {
            JSONObject item = it.next();
            if (shop.getString("shop_id").equals(item.getString("shop_id")) && ids.contains(item.getString("id"))) {
                it.remove();
                count++;
            }
        }
        if (count == 0) {
            return err(3001, "商品不存在");
        }
        JSONObject o = err(0, "");
        o.put("data", String.valueOf(count));
        return o;
    }

    private JSONObject itemSave(Req r) {
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return err(2001, "店铺不存在");
        }
        JSONObject item;
        if (!r.p("id").isEmpty()) {
            item = st.item(r.p("id"));
            if (item == null || !shop.getString("shop_id").equals(item.getString("shop_id"))) {
                return err(3001, "商品不存在");
            }
            if (r.has("name") && r.p("name").isEmpty()) {
                return err(1000, "商品名称不能为空");
            }
        } else {
            if (r.p("name").isEmpty()) {
                return err(1000, "商品名称不能为空");
            }
            item = new JSONObject(true);
            item.put("id", String.valueOf(st.nextItemId++));
            item.put("shop_id", shop.getString("shop_id"));
            item.put("status", "1");
            item.put("add_time", now());
            item.put("photo", new JSONArray());
            st.items.add(item);
        }
        for (String f : ITEM_FIELDS) {
            if (r.has(f)) {
                item.put(f, r.p(f));
            }
        }
        if (r.has("photo")) {
            item.put("photo", splitUrls(r.p("photo")));
        }
        item.put("up_time", now());
        return ok(itemView(item));
    }

    private JSONObject itemView(JSONObject item) {
        JSONObject o = new JSONObject(true);
        for (String f : new String[] { "id", "shop_id", "name", "price", "discount_price", "category",
                "status", "material", "style", "comment", "up_time", "add_time" }) {
            o.put(f, item.getString(f));
        }
        JSONArray photos = item.getJSONArray("photo");
        JSONArray photoData = new JSONArray();
        for (int i = 0; photos != null && i < photos.size(); i++) {
            photoData.add(imageInfo(photos.getString(i)));
        }
        o.put("photo_data", photoData);
        return o;
    }

    // ---- /api/image/upload

    private JSONObject upload(Req r) {
        if (r.uploads.isEmpty()) {
            return status("0", "没有上传文件", null);
        }
        Req.Upload u = r.uploads.get(0);
        String ext = "jpg";
        int dot = u.filename == null ? -1 : u.filename.lastIndexOf('.');
        if (dot >= 0 && dot < u.filename.length() - 1) {
            ext = u.filename.substring(dot + 1).toLowerCase();
        }
        String name = st.putImage(u.data, ext);
        String url = Store.IMAGE_BASE + name;
        JSONObject data = new JSONObject(true);
        data.put("image_url", url);
        data.put("url", url);
        data.put("big_url", url);
        data.put("thumb_url", url);
        data.put("md5", Store.md5(u.data));
        data.put("ext", ext);
        return status("1", "上传成功", data);
    }

    // ---- /api/shop, /api/activity

    /**
     * The merchant's shops. The app posts no credentials here, so the stand-in answers for the
     * merchant who last logged in, as a server that keeps the device's session would.
     */
    private JSONObject shopMy(Req r) {
        String uid = st.lastLoginUid;
        if (uid == null) {
            return status("0", "未登录", null);
        }
        JSONArray data = new JSONArray();
        for (JSONObject s : st.shopsOf(uid)) {
            JSONObject o = new JSONObject(true);
            o.put("id", s.getString("shop_id"));
            o.put("name", s.getString("name"));
            o.put("address", s.getString("address"));
            data.add(o);
        }
        return ok1(data);
    }

    private JSONObject activityList(Req r) {
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return status("0", "店铺不存在", null);
        }
        List<JSONObject> all = newestFirst(st.activities, shop.getString("shop_id"));
        JSONArray data = new JSONArray();
        boolean after = r.p("last_id").isEmpty();
        for (JSONObject a : all) {
            if (data.size() == ACTIVITY_PAGE_SIZE) {
                break;
            }
            if (after) {
                data.add(activityView(a));
            } else if (a.getString("id").equals(r.p("last_id"))) {
                after = true;
            }
        }
        return ok1(data);
    }

    private JSONObject activityDel(Req r) {
        JSONObject a = st.activity(r.p("id"));
        if (a == null) {
            return status("0", "活动不存在", null);
        }
        st.activities.remove(a);
        return status("1", "删除成功", null);
    }

    private JSONObject activitySave(Req r) {
        JSONObject shop = st.shop(r.p("shop_id"));
        if (shop == null) {
            return status("0", "店铺不存在", null);
        }
        boolean create = r.p("id").isEmpty();
        if ((create || r.has("title")) && r.p("title").isEmpty()) {
            return status("0", "活动名称不能为空", null);
        }
        if ((create || r.has("type")) && st.activityType(r.p("type")) == null) {
            return status("0", "活动类型不存在", null);
        }
        JSONObject a;
        if (!create) {
            a = st.activity(r.p("id"));
            if (a == null || !shop.getString("shop_id").equals(a.getString("shop_id"))) {
                return status("0", "活动不存在", null);
            }
        } else {
            a = new JSONObject(true);
            a.put("id", String.valueOf(st.nextActivityId++));
            a.put("shop_id", shop.getString("shop_id"));
            a.put("add_time", now());
            a.put("images_url", new JSONArray());
            st.activities.add(a);
        }
        for (String f : ACTIVITY_FIELDS) {
            if (r.has(f)) {
                a.put(f, r.p(f));
            }
        }
        return status("1", "保存成功", activityView(a));
    }

    private static JSONObject activityView(JSONObject a) {
        JSONObject o = new JSONObject(true);
        for (String f : new String[] { "id", "shop_id", "type", "title", "description", "discount", "price",
                "dest_price", "start_time", "end_time", "lottery_time", "add_time", "item_id" }) {
            o.put(f, a.getString(f));
        }
        JSONArray urls = a.getJSONArray("images_url");
        o.put("images_url", urls == null ? new JSONArray() : urls);
        return o;
    }

    // ---- helpers

    private static List<JSONObject> newestFirst(List<JSONObject> list, String shopId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : list) {
            if (shopId.equals(o.getString("shop_id"))) {
                out.add(o);
            }
        }
        out.sort((a, b) -> Integer.compare(Integer.parseInt(b.getString("id")), Integer.parseInt(a.getString("id"))));
        return out;
    }

    private static JSONObject imageInfo(String url) {
        JSONObject o = new JSONObject(true);
        o.put("big_url", url);
        o.put("thumb_url", url);
        int dot = url.lastIndexOf('.');
        o.put("ext", dot < 0 ? "" : url.substring(dot + 1));
        return o;
    }

    private static JSONArray splitUrls(String joined) {
        JSONArray a = new JSONArray();
        for (String u : joined.split(";")) {
            if (!u.trim().isEmpty()) {
                a.add(u.trim());
            }
        }
        return a;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject ok(Object data) {
        JSONObject o = err(0, "");
        o.put("data", data);
        return o;
    }

    private static JSONObject err(int errno, String errmsg) {
        JSONObject o = new JSONObject(true);
        o.put("errno", errno);
        o.put("errmsg", errmsg);
        return o;
    }

    private static JSONObject ok1(Object data) {
        return status("1", "", data);
    }

    private static JSONObject status(String status, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("msg", msg);
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }
}
