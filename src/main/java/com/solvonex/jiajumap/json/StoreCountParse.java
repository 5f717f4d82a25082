/*
 * Parses a store's monthly statistics: three monthly totals from "data", plus one ItemData row for
 * each element of "current_mon_stat". The result is null for empty input, for a status other than
 * "100", or when any key it reads is missing.
 */
package com.solvonex.jiajumap.json;

import com.solvonex.jiajumap.entity.StoreCountEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreCountParse {

	public static StoreCountEntity parse(String data) {
		StoreCountEntity entity = new StoreCountEntity();
		if (data == null || "".equals(data)) {
			entity = null;
		} else {
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
				// Status and msg are stored before the check, but any failure replaces the entity
				// with null, so callers never see an entity carrying a failing status.
				entity.setStatus(msg.getString("status"));
				entity.setMsg(msg.getString("msg"));
				if (msg.getString("status") == null || !("100".equals(msg.getString("status")))) {
					entity = null;
				}
				else {
					JSONObject store = msg.getJSONObject("data");
					entity.setCollects(store.getString("month_fav_count"));
					entity.setComments(store.getString("month_comment_count"));
					entity.setVisits(store.getString("month_view_count"));

					// An empty array gives an empty count list, not null.
					JSONArray array = store.getJSONArray("current_mon_stat");
					StoreCountEntity.ItemData itemData;
					JSONObject object;
					List<StoreCountEntity.ItemData> items = new ArrayList<StoreCountEntity.ItemData>();
					int len = array.length();
					for (int i = 0; i < len; i++) {
						itemData = entity.getItemData();
						object = (JSONObject) array.opt(i);
						itemData.setDate(object.getString("stat_date"));
						itemData.setVisits(object.getString("view_count"));
						itemData.setUserCount(object.getString("user_count"));
						itemData.setPhoneCount(object.getString("phone_count"));
						items.add(itemData);
					}
					entity.setCountList(items);
				}
			}
			catch (JSONException e) {
				if (e != null) {
					entity = null;
				}
			}
		}

		return entity;

	}
}
