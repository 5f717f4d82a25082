/*
 * Wraps a Volley request around fastjson. The form map goes out through getParams, and the reply
 * bytes are decoded and bound to the target class in parseNetworkResponse. The parsed object
 * reaches the success listener through deliverResponse. Any decoding or binding failure becomes a
 * ParseError, which goes to the error listener instead.
 */
package com.solvonex.jiajumap.volley;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Sends the given map as the form body and parses the reply with fastjson into the given class.
 */
public class FastJsonRequest<T> extends Request<T> {

	private final Class<T> mClazz;
	private final Map<String, String> mParams;
	private final Listener<T> mListener;

	public FastJsonRequest(int method, String url, Class<T> clazz, Map<String, String> params,
			Listener<T> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		mClazz = clazz;
		mParams = params;
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley URL-encodes this map as the body; a null or empty map sends no body.
		return mParams;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, and falls back to UTF-8 when the
			// header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(JSON.parseObject(json, mClazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (RuntimeException e) {
			// fastjson reports malformed JSON, or a shape that does not fit the class, as a
			// RuntimeException, so it takes the same ParseError path.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
