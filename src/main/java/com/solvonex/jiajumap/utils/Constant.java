package com.solvonex.jiajumap.utils;

import android.os.Environment;

public class Constant {

	/** Where the shrunk copies of picked photos are written before upload. */
	public static final String CREATE_ACTIVE_PIC_URL = Environment.getExternalStorageDirectory()
			+ "/jiajumap/pic/";
}
