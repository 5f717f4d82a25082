/*
 * Turns server replies into app data. parse builds one ActiveEntity per element of the reply's
 * "data" array, and parseRong pulls a token from the reply's "data" object. Each returns null
 * instead of throwing when the input is null or empty, when the status is not its success value,
 * or when a key it reads is missing. parse also makes sure the shared JApplication.sActiveType map
 * exists, so code that reads it after a parse does not meet null.
 */
package com.solvonex.jiajumap.json;

import android.util.Log;

import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.ActiveEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActiveManagerParse {
	/**
	 * A missing key in any element makes getString throw, so one bad element discards the whole
	 * list and the result is null, not a partial list.
	 */
	public static List<ActiveEntity> parse(String data) {
		List<ActiveEntity> actives = new ArrayList<ActiveEntity>();
		if (data == null || "".equals(data)) {
			actives = null;

		}
		else {
			try {
				// The shared active-type map is made only when absent: type names loaded earlier stay.
				if (JApplication.sActiveType == null) {
					JApplication.sActiveType = new HashMap<String, String>();
				}
				JSONTokener jsonParser = new JSONTokener(data);
				// The body must be a JSON object; any other top-level value throws JSONException.
				JSONObject msg = new JSONObject(jsonParser);
				// These results are discarded; the calls only require that "status" and "msg"
				// exist, since a missing key throws and the catch returns null.
				msg.getString("status");
				msg.getString("msg");
				// Success only when status reads "100"; for example "200" gives null rather than
				// an empty list.
				if (msg.getString("status") == null || !("100".equals(msg.getString("status")))) {
					actives = null;
				} else {
					// An empty "data" array yields an empty list, which is the only way this
					// method returns a non-null list with no entries.
					JSONArray store = msg.getJSONArray("data");

					int len = store.length();

					for (int i = 0; i < len; i++) {
						ActiveEntity entity = new ActiveEntity();
						JSONObject object = (JSONObject) store.opt(i);
						entity.setActiveId(object.getString("active_id"));
						entity.setStoreId(object.getString("shop_id"));
						entity.setActiveType(object.getString("active_type"));
						entity.setActiveName(object.getString("active_name"));
						entity.setActiveDesc(object.getString("active_desp"));

						entity.setStartTime(object.getString("start_time"));
						entity.setEndTime(object.getString("end_time"));
						entity.setApplyTime(object.getString("apply_time"));
						entity.setExamineTime(object.getString("examine_time"));
						entity.setExaminePerson(object.getString("examine_person"));

						entity.setActiveMD5(object.getString("active_md5"));
						entity.setActiveExt(object.getString("active_ext"));
						entity.setIsFree(object.getString("is_free"));
						entity.setRefuseReason(object.getString("refuse_reason"));
						entity.setActiveStatus(object.getString("active_status"));

						entity.setDiscount(object.getString("discount"));
						entity.setFullAccount(object.getString("full_account"));
						entity.setMinusAccount(object.getString("minus_account"));
						entity.setPicUrl(object.getString("pic_url"));

						entity.setStartTimeString(object.getString("start_time_string"));
						entity.setEndTimeString(object.getString("end_time_string"));
						entity.setActiveStatusString(object.getString("active_status_string"));

						actives.add(entity);
					}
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

	/**
	 * The success code here is "1", not "100". "rong_uid" must also be present because getString
	 * throws without it, even though its value is only logged.
	 */
	public static String parseRong(String data) {
		String token=null;
		if (data == null || "".equals(data)) {
			token = null;
		}
		else {
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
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

}
