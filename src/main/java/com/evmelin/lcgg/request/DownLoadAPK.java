/*
 * Downloads one URL on a new thread into the path from getPath, which subclasses override to
 * change the target. Bytes go to a ".tmp" sibling that replaces the target only after a
 * successful, non-empty transfer. Progress percents and the final result are both posted to the
 * main looper, so processUpate and postExecute run on the UI thread, progress ahead of the result.
 * mHandler is assigned in execute before the worker starts, and publish depends on it.
 */
package com.evmelin.lcgg.request;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.evmelin.lcgg.tools.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包到外部存储 / Common.mApkName，进度（百分比）交给 processUpate，
 * 完成后 postExecute(文件路径)，失败时 postExecute("")。
 */
public class DownLoadAPK {
	private RequestTaskInterface mListener;
	private String mUrl;
	private UpdateProcessInterface mProcess;
	private Handler mHandler;
	/**
	 * Last percent posted; starting at -1 means the first value, even 0, is always sent, and
	 * repeats are skipped.
	 */
	private int mPercent = -1;

	public DownLoadAPK(RequestTaskInterface listener, String url, UpdateProcessInterface process, Context context) {
		mListener = listener;
		mUrl = url;
		mProcess = process;
	}

	/**
	 * 保存的文件路径
	 */
	protected String getPath() {
		return Environment.getExternalStorageDirectory() + "/" + Common.mApkName;
	}

	public void execute() {
		mHandler = new Handler(Looper.getMainLooper());
		final String path = getPath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Failure reaches the listener as an empty string, never null.
				final String result = download(path) ? path : "";
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.postExecute(result);
					}
				});
			}
		}).start();
	}

	private boolean download(String path) {
		File file = new File(path);
		File temp = new File(path + ".tmp");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			long done = 0;
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						if (total > 0) {
							// Only when the server sent a length; e.g. 40960 of 81920 bytes gives
							// 50. Without a length, no progress is posted until the final 100.
							publish((int) (done * 100 / total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			// An empty body counts as failure, and the existing target is replaced only when the
			// rename succeeds.
			if (done == 0 || !temp.renameTo(file)) {
				temp.delete();
				return false;
			}
			publish(100);
			return true;
		} catch (Exception e) {
			temp.delete();
			return false;
		}
	}

	private void publish(final int percent) {
		if (percent == mPercent) {
			return;
		}
		mPercent = percent;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProcess.processUpate(percent);
			}
		});
	}
}
