/*
 * Reads login replies and builds the Rong request body. parse expects status "100" and saves the
 * shop id to the USER_INFO preferences. parseLoginResult expects errno "0" and copies the session
 * values into JApplication static fields and into USER_INFO, and it also copies the first shop's
 * url, id and name into static fields when the reply lists a shop. createRongJson writes "" for
 * null fields so all three keys are sent.
 */
package com.solvonex.jiajumap.json;

import android.content.Context;

import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.LoginEntity;
import com.solvonex.jiajumap.entity.RongEntity;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.utils.UtilTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginParse {

	/**
	 * A non-"100" status returns an empty, non-null LoginEntity with no store id. The result is
	 * null only for empty input or a parse failure.
	 */
	public static LoginEntity parse(Context context, String data) {

		LoginEntity entity = null;

		if (data == null || "".equals(data)) {
			entity = null;
		} else {
			entity = new LoginEntity();
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);
				String status = msg.getString("status");

				if (status == null || !("100".equals(status))) {

				}
				else {
					JSONObject jsonObject = msg.getJSONObject("data");
					// The preference is written before the entity is filled, so it is already
					// saved when the entity comes back.
					UtilTools.saveInfo2Prefence(context, "USER_INFO", "STORE_ID", jsonObject.getString("shop_id"));
					entity.setStoreId(jsonObject.getString("shop_id"));
				}
			}
			catch (JSONException e) {
				if (e != null) {
					entity = null;
					Logger.i(LoginParse.class.getSimpleName(), "登录解析失败");
				}
			}
		}

		return entity;

	}
	/**
	 * Returns the uid only when errno is "0" and every required key is present; otherwise it
	 * returns null.
	 */
	public static String parseLoginResult(Context context, String data) {
		String userId = null;
		if(data == null || "".equals(data))
		{

		}
		else
		{
			try
			{
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject msg = new JSONObject(jsonParser);

				String status = msg.getString("errno");

				if(status == null || !("0".equals(status)))
				{

				}
				else
				{
					JSONObject jsonObject = msg.getJSONObject("data");
					// The static fields and preferences are written one by one, so a key missing
					// further on throws after the earlier ones are stored. The method then returns
					// null, but those writes stay.
					JApplication.Z_KEY = jsonObject.getString("z_key");
					JApplication.Z_TICKET = jsonObject.getString("z_ticket");
					JApplication.UID = jsonObject.getString("uid");
					JApplication.MOBILE = jsonObject.getString("mobile"); 
					UtilTools.saveInfo2Prefence(context, "USER_INFO", "z_key", jsonObject.getString("z_key"));
					UtilTools.saveInfo2Prefence(context, "USER_INFO", "z_ticket", jsonObject.getString("z_ticket"));
					UtilTools.saveInfo2Prefence(context, "USER_INFO", "uid", jsonObject.getString("uid"));
					UtilTools.saveInfo2Prefence(context, "USER_INFO", "mobile", jsonObject.getString("mobile"));
					
					// shop_data is optional: optJSONArray returns null when it is absent, and only
					// the first shop is used. If that shop lacks shop_url, shop_id or shop_name,
					// the whole call returns null.
					JSONArray jsonArray = jsonObject.optJSONArray("shop_data");
					if (jsonArray != null) {
						JSONObject jsonShop = jsonArray.optJSONObject(0);
						if (jsonShop != null) {
							JApplication.storeUrl = jsonShop.getString("shop_url");
							JApplication.storeID = jsonShop.getString("shop_id");
							JApplication.storeName = jsonShop.getString("shop_name");
						}
					}
					userId = jsonObject.getString("uid");
				}
			}
			catch(JSONException e)
			{

				Logger.i(LoginParse.class.getSimpleName(), "登录解析失败");
			}
		}
		return userId;
	}
	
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

}
