/*
 * Collects named files and writes them as one multipart/form-data body. The boundary in the body
 * matches the one getContentType advertises, because both read the same per-instance field.
 */
package com.solvonex.jiajumap.volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files to send as a multipart/form-data body.
 */
public class MultipartRequestParams {

	private final String mBoundary = "----" + System.currentTimeMillis();
	/**
	 * Insertion-ordered, so parts go out in put order; putting the same key again replaces its
	 * file.
	 */
	private final Map<String, File> mFiles = new LinkedHashMap<String, File>();

	public void put(String key, File file) {
		mFiles.put(key, file);
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + mBoundary;
	}

	public byte[] getBody() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, File> e : mFiles.entrySet()) {
			out.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(Files.readAllBytes(e.getValue().toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter ends with two extra dashes; with no files, the body is only this
		// line.
		out.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
