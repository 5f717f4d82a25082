/*
 * Rebuilds the shared JApplication.sActiveType map from a reply, mapping each "data" element's
 * "id" to its "name".
 */
package com.solvonex.jiajumap.json;

import com.solvonex.jiajumap.app.JApplication;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActiveTypeParse {
	public static void parse(String data) {
		if (data == null || "".equals(data)) {
			
		} else {
			try {
				// The map is replaced before the reply is read, so a failed or non-"100" reply
				// leaves it empty or partly filled. Null or empty input skips this step and keeps
				// the old map.
				JApplication.sActiveType = new HashMap<String, String>();
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
				msg.getString("status");
				msg.getString("msg");
				if (msg.getString("status") == null || !("100".equals(msg.getString("status")))) {
				}
				else {
					JSONArray store = msg.getJSONArray("data");
					int len = store.length();
					JSONObject object;
					for (int i = 0; i < len; i++) {
						object = (JSONObject) store.opt(i);
						// If two elements share an id, HashMap.put keeps the later name.
						JApplication.sActiveType.put(object.getString("id"), object.getString("name"));
					}
				}
			}
			catch (JSONException e) {

			}
		}
	}
}
