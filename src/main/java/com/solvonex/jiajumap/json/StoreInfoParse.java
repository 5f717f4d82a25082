/*
 * Reads only "status" and "msg" into a StoreInfoEntity, returning null for empty input, a body
 * that is not a JSON object, or a missing key. The status value is not checked, so a reply with a
 * failing status still returns an entity.
 */
package com.solvonex.jiajumap.json;

import android.util.Log;

import com.solvonex.jiajumap.entity.StoreInfoEntity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreInfoParse {

	public static StoreInfoEntity parse(String data) {

		StoreInfoEntity entity = new StoreInfoEntity();

		if (data == null || "".equals(data)) {
			entity = null;
		}
		else {
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
				entity.setStatus(msg.getString("status"));
				entity.setMsg(msg.getString("msg"));
			}
			catch (JSONException e) {
				Log.i("StoreInfoParse", "解析失败");
				entity = null;
			}
		}

		return entity;

	}
}
