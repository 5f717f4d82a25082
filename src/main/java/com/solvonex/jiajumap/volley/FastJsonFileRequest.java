/*
 * Builds a multipart body from a MultipartRequestParams instead of a form body, and keeps the
 * parent's fastjson parsing and listener delivery.
 */
package com.solvonex.jiajumap.volley;

import java.io.IOException;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

/**
 * Uploads the files of a MultipartRequestParams and parses the reply with fastjson.
 */
public class FastJsonFileRequest<T> extends FastJsonRequest<T> {

	private final MultipartRequestParams mMultipart;

	public FastJsonFileRequest(int method, String url, Class<T> clazz,
			MultipartRequestParams params, Listener<T> listener, ErrorListener errorListener) {
		// Null form params do no harm here, because getBody is overridden and never reads the
		// parent's map.
		super(method, url, clazz, null, listener, errorListener);
		mMultipart = params;
	}

	@Override
	public String getBodyContentType() {
		return mMultipart.getContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			return mMultipart.getBody();
		} catch (IOException e) {
			// A failure to read a file comes out as an AuthFailureError, the one checked type that
			// getBody may throw.
			throw new AuthFailureError(e.getMessage());
		}
	}
}
