package com.solvonex.jiajumap.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.solvonex.jiajumap.app.JApplication;

public class UtilTools {

	private static final String USER_INFO = "USER_INFO";

	public static void saveInfo2Prefence(Context context, String name, String key, String value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * The saved user name and password, each "" when not saved.
	 */
	public static String[] getUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		return new String[] { sp.getString("USER_NAME", ""), sp.getString("USER_PASSWORD", "") };
	}

	public static void delUserInfo(Context context) {
		context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void showLoadingDialog(Context context, AlertDialog dialog) {
		dialog.setMessage("正在加载，请稍等...");
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * The name of a promotion type, from the type list the shop choice loaded; the type itself when
	 * it is not there.
	 */
	public static String choiceActiveType(String type, Context context) {
		if (JApplication.activeTypeList != null
				&& JApplication.activeTypeList.getType2NameMap().get(type) != null) {
			return JApplication.activeTypeList.getType2NameMap().get(type);
		}
		return type;
	}

	/** The picture at path, shrunk for showing. */
	public static Bitmap getimage(String path) {
		return PicUtil.getSmallBitmap(path);
	}
}
