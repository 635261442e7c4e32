/*
 * Sends one HTTP request on a new thread and delivers the response text to the listener on the
 * main thread. Any method other than GET always sends a body, empty when none was given, with a
 * fixed length and an XML content type; GET sends none. A status of 400 or more, or any exception,
 * yields an empty string.
 */
package com.evmelin.lcgg.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程发送请求（body 以 UTF-8 发送），在主线程把返回的文本交给 postExecute，失败时为 ""。
 */
public class RequestTask {
	private RequestTaskInterface mListener;
	private String mUrl;
	private String mBody;
	private String mMethod;

	public RequestTask(RequestTaskInterface listener, String url, String body, String method, Context context) {
		mListener = listener;
		mUrl = url;
		mBody = body;
		mMethod = method;
	}

	public void execute() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; only the listener call is posted to the main looper.
				final String result = request();
				handler.post(new Runnable() {
					@Override
					public void run() {
						mListener.postExecute(result);
					}
				});
			}
		}).start();
	}

	private String request() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				conn.setRequestMethod(mMethod);
				if (!"GET".equals(mMethod)) {
					byte[] data = mBody == null ? new byte[0] : mBody.getBytes("UTF-8");
					conn.setDoOutput(true);
					// The fixed length lets the connection send Content-Length up front instead of
					// buffering, and it must match the bytes written below.
					conn.setFixedLengthStreamingMode(data.length);
					conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
				}
				// Any status under 400 is treated as success, so e.g. both 200 and 201 reach the
				// body read.
				if (conn.getResponseCode() >= 400) {
					return "";
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				in.close();
				return bytes.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return "";
		}
	}
}
