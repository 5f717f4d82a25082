/*
 * Part of the stand-in for the app's servers (see StubServer): the whole server state, in memory,
 * loaded from the seed file (stubs/data.json). Every handler works on it under its lock.
 */
package com.solvonex.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Store {

    /** Where stored images are served from (every host name of the app reaches the stand-in). */
    static final String IMAGE_BASE = "http://e.host.example/images/";

    List<JSONObject> users;
    List<JSONObject> shops;
    List<JSONObject> items;
    List<JSONObject> activityTypes;
    List<JSONObject> activities;
    /** image name -> bytes, served at IMAGE_BASE + name */
    Map<String, byte[]> images;
    /** mobile -> last code sent to it */
    Map<String, String> smsCodes;
    /** chat messages: mid, from, to, msg, etype, eid, timespan, delivered */
    List<JSONObject> messages;
    /** the merchant who last logged in through /city/user/login */
    String lastLoginUid;
    int nextShopId;
    int nextItemId;
    int nextActivityId;
    int nextImageId;

    synchronized void load(String path) {
        JSONObject seed;
        try {
            seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in: cannot read seed " + path, e);
        }
        users = list(seed, "users");
        shops = list(seed, "shops");
        items = list(seed, "items");
        activityTypes = list(seed, "activity_types");
        activities = list(seed, "activities");
        images = new HashMap<String, byte[]>();
        JSONObject colours = seed.getJSONObject("images");
        if (colours != null) {
            for (String name : colours.keySet()) {
                images.put(name, png(Integer.parseInt(colours.getString(name).substring(1), 16)));
            }
        }
        smsCodes = new HashMap<String, String>();
        messages = new ArrayList<JSONObject>();
        lastLoginUid = null;
        nextShopId = maxId(shops, "shop_id") + 1;
        nextItemId = maxId(items, "id") + 1;
        nextActivityId = maxId(activities, "id") + 1;
        nextImageId = 1;
    }

    JSONObject user(String uid) {
        return find(users, "uid", uid);
    }

    /** The account whose session keys these are, or null. */
    JSONObject session(String zKey, String zTicket) {
        if (zKey == null || zKey.isEmpty() || zTicket == null || zTicket.isEmpty()) {
            return null;
        }
        for (JSONObject u : users) {
            if (zKey.equals(u.getString("z_key")) && zTicket.equals(u.getString("z_ticket"))) {
                return u;
            }
        }
        return null;
    }

    JSONObject shop(String id) {
        return find(shops, "shop_id", id);
    }

    List<JSONObject> shopsOf(String uid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject s : shops) {
            if (uid.equals(s.getString("owner"))) {
                out.add(s);
            }
        }
        return out;
    }

    JSONObject item(String id) {
        return find(items, "id", id);
    }

    JSONObject activity(String id) {
        return find(activities, "id", id);
    }

    JSONObject activityType(String type) {
        return find(activityTypes, "type", type);
    }

    JSONObject message(String mid) {
        return find(messages, "mid", mid);
    }

    /** Stores an image and answers its name (the URL is IMAGE_BASE + name). */
    String putImage(byte[] data, String ext) {
        String name = "u" + (nextImageId++) + "." + ext;
        images.put(name, data);
        return name;
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JSONObject o : list) {
            if (value.equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = seed.getJSONArray(key);
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                out.add(a.getJSONObject(i));
            }
        }
        return out;
    }

    private static int maxId(List<JSONObject> list, String key) {
        int max = 0;
        for (JSONObject o : list) {
            max = Math.max(max, Integer.parseInt(o.getString(key)));
        }
        return max;
    }

    /** A small solid-colour PNG, the seed's stand-in for a photo. */
    private static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
