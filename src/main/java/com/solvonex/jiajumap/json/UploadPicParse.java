/*
 * Fills an UploadPicEntity with the reply's status and msg, and with md5, ext and url from its
 * "data" object. There is no status check: "data" is required either way, so a reply without it
 * returns null, and one with it returns an entity even when the status is a failure.
 */
package com.solvonex.jiajumap.json;

import android.util.Log;

import com.solvonex.jiajumap.entity.UploadPicEntity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadPicParse {

	public static UploadPicEntity parse(String data) {

		UploadPicEntity entity = new UploadPicEntity();

		if (data == null || "".equals(data)) {
			entity = null;
		}
		else {
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
				entity.setStatus(msg.getString("status"));
				entity.setMsg(msg.getString("msg"));
				
				JSONObject jsonObject = msg.getJSONObject("data");
				entity.setMd5(jsonObject.getString("md5"));
				entity.setExt(jsonObject.getString("ext"));
				entity.setUrl(jsonObject.getString("url"));
			}
			catch (JSONException e) {
				Log.i("StoreInfoParse", "解析失败");
				entity = null;
			}
		}

		return entity;

	}
}
