/*
 * Builds JSON request bodies from entities and reads the replies to them. createJson and
 * createRongJson write each field under a fixed server key and write "" for a null field, so every
 * key is always present. createLoginJson passes its values as given. parseRong returns the token
 * from a reply whose status is "1". parse here only checks the status: it returns an empty list on
 * "100" and null otherwise, and never adds entries.
 */
package com.solvonex.jiajumap.json;

import android.util.Log;

import com.solvonex.jiajumap.entity.ActiveEntity;
import com.solvonex.jiajumap.entity.RongEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActiveSubmitParse {

	/**
	 * Writes the same keys that ActiveManagerParse.parse reads, except pic_url and the three
	 * *_string keys. The key names do not always match the getters: getStoreId goes to "shop_id"
	 * and getActiveDesc goes to "active_desp".
	 */
	public static String createJson(ActiveEntity entity) {

		JSONObject active = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key instead of storing it, so each
			// field is checked first and "" is written in its place to keep the key in the body.
			if (entity.getActiveId() == null)
				active.put("active_id", "");
			else
				active.put("active_id", entity.getActiveId());

			if (entity.getStoreId() == null)
				active.put("shop_id", "");
			else
				active.put("shop_id", entity.getStoreId());

			if (entity.getActiveType() == null)
				active.put("active_type", "");
			else
				active.put("active_type", entity.getActiveType());

			if (entity.getActiveName() == null)
				active.put("active_name", "");
			else
				active.put("active_name", entity.getActiveName());

			if (entity.getActiveDesc() == null)
				active.put("active_desp", "");
			else
				active.put("active_desp", entity.getActiveDesc());

			if (entity.getStartTime() == null)
				active.put("start_time", "");
			else
				active.put("start_time", entity.getStartTime());

			if (entity.getEndTime() == null)
				active.put("end_time", "");
			else
				active.put("end_time", entity.getEndTime());

			if (entity.getApplyTime() == null)
				active.put("apply_time", "");
			else
				active.put("apply_time", entity.getApplyTime());

			if (entity.getExamineTime() == null)
				active.put("examine_time", "");
			else
				active.put("examine_time", entity.getExamineTime());

			if (entity.getExaminePerson() == null)
				active.put("examine_person", "");
			else
				active.put("examine_person", entity.getExaminePerson());

			if (entity.getActiveMD5() == null)
				active.put("active_md5", "");
			else
				active.put("active_md5", entity.getActiveMD5());

			if (entity.getActiveExt() == null)
				active.put("active_ext", "");
			else
				active.put("active_ext", entity.getActiveExt());

			if (entity.getIsFree() == null)
				active.put("is_free", "");
			else
				active.put("is_free", entity.getIsFree());

			if (entity.getRefuseReason() == null)
				active.put("refuse_reason", "");
			else
				active.put("refuse_reason", entity.getRefuseReason());

			if (entity.getActiveStatus() == null)
				active.put("active_status", "");
			else
				active.put("active_status", entity.getActiveStatus());

			if (entity.getDiscount() == null)
				active.put("discount", "");
			else
				active.put("discount", entity.getDiscount());

			if (entity.getFullAccount() == null)
				active.put("full_account", "");
			else
				active.put("full_account", entity.getFullAccount());

			if (entity.getMinusAccount() == null)
				active.put("minus_account", "");
			else
				active.put("minus_account", entity.getMinusAccount());

		}
		catch (JSONException e) {
			// The failure is only printed, and the object as filled so far is still turned into
			// text and returned.
			e.printStackTrace();
		}
		String data = active.toString();
		return data;
	}
	
	public static String parseRong(String data) {
		String token=null;
		if (data == null || "".equals(data)) {
			token = null;
		}
		else {
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				// nextValue reads the first JSON value, String.valueOf turns it back into text,
				// and JSONObject parses that text again. A first value that is not an object
				// throws here, and parseRong returns null.
				JSONObject msg = new JSONObject(String.valueOf(jsonParser.nextValue()));
				msg.getString("status");
				if (msg.getString("status") == null || !("1".equals(msg.getString("status")))) {
					token = null;
				} else {
					JSONObject jsonObject = msg.getJSONObject("data");
					String rong_uid = jsonObject.getString("rong_uid");
					token = jsonObject.getString("token");
					Log.e("WWWWWWWWWWWWWWw", "rong_uid : "+rong_uid);
				}
			}
			catch (JSONException e) {
				if (e != null) {
					token = null;
				}
			}
		}
		return token;
	}
	
	/**
	 * Same three keys and the same null-to-"" rule as LoginParse.createRongJson.
	 */
	public static String createRongJson(RongEntity entity) {

		JSONObject active = new JSONObject();
		try {
			if (entity.getUser_id() == null)
				active.put("user_id", "");
			else
				active.put("user_id", entity.getUser_id());

			if (entity.getAccount_type() == null)
				active.put("account_type", "");
			else
				active.put("account_type", entity.getAccount_type());

			if (entity.getDevice_id() == null)
				active.put("device_id", "");
			else
				active.put("device_id", entity.getDevice_id());

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		String data = active.toString();
		return data;
	}
	
	
	/**
	 * There is no null substitution here: a null mobile or password makes put drop that key, so
	 * the body lacks it.
	 */
	public static String createLoginJson(String mobile,String password) {

		JSONObject active = new JSONObject();
		try {
			active.put("mobile", mobile);
			active.put("password", password);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		String data = active.toString();
		return data;
	}

	/**
	 * The list is never filled, so callers can only use the result as a success flag: an empty
	 * list means status "100", and null means anything else.
	 */
	public static List<ActiveEntity> parse(String data) {
		List<ActiveEntity> actives = new ArrayList<ActiveEntity>();
		if (data == null || "".equals(data)) {
			actives = null;
			
		} else {
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
				if (msg.getString("status") == null || !("100".equals(msg.getString("status")))) {
					actives = null;
				}
			}
			catch (JSONException e) {
				if (e != null) {
					actives = null;
				}
			}
		}
		return actives;
	}
}
