/*
 * Serves bitmaps by URL from a process-wide LRU memory cache, then from files in the caller's
 * directory, and otherwise queues a download on a shared pool of three threads. Concurrent
 * requests for one URL share a single download: later listeners join the pending list in sLoading,
 * and the worker hands the bitmap to all of them in one main-thread post. The file name comes from
 * the URL's hash code, so one URL maps to the same file across runs.
 */
package com.evmelin.lcgg.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载：先查内存缓存，再查 dir 中的文件，都没有时在后台线程下载并保存到 dir，
 * 下载完成后在主线程回调 onImageLoader。
 */
public class ImageDownLoader {

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	/**
	 * The budget is one eighth of the heap limit in bytes, with each bitmap weighed by its byte
	 * count; e.g. a 256 MB limit gives a 32 MB cache.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	// 正在下载的图片地址及等待它的回调，同一地址只下载一次
	private static final HashMap<String, List<onImageLoaderListener>> sLoading = new HashMap<String, List<onImageLoaderListener>>();

	public ImageDownLoader(Context context) {
	}

	/**
	 * 有缓存时直接返回图片，否则返回 null，下载完成后回调 listener
	 */
	public Bitmap downloadImage(String dir, String url, onImageLoaderListener listener) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap = sMemoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = getFile(dir, url);
		// A file that fails to decode falls through to a new download instead of returning null at
		// once.
		if (file.isFile()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				sMemoryCache.put(url, bitmap);
				return bitmap;
			}
		}
		fetch(dir, url, listener);
		return null;
	}

	/**
	 * 只把图片下载到 dir 中
	 */
	public void downloadImage(String dir, String url) {
		// Prefetch only: an existing file skips the download, and no listener is registered.
		if (url == null || url.length() == 0 || getFile(dir, url).isFile()) {
			return;
		}
		fetch(dir, url, null);
	}

	private static void fetch(final String dir, final String url, onImageLoaderListener listener) {
		synchronized (sLoading) {
			List<onImageLoaderListener> listeners = sLoading.get(url);
			// A download for this URL is already pending; joining its list avoids a second fetch.
			if (listeners != null) {
				if (listener != null) {
					listeners.add(listener);
				}
				return;
			}
			listeners = new ArrayList<onImageLoaderListener>();
			if (listener != null) {
				listeners.add(listener);
			}
			sLoading.put(url, listeners);
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				File saved = download(dir, url);
				final Bitmap result = saved == null ? null : BitmapFactory.decodeFile(saved.getPath());
				if (result != null) {
					sMemoryCache.put(url, result);
				}
				final List<onImageLoaderListener> listeners;
				synchronized (sLoading) {
					// Removed after the bitmap is cached, so a later request for this URL hits the
					// cache instead of waiting on a list no one will serve.
					listeners = sLoading.remove(url);
				}
				// On failure no listener is called; a prefetch with no listeners still caches its
				// bitmap but posts nothing.
				if (result == null || listeners.isEmpty()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (onImageLoaderListener l : listeners) {
							l.onImageLoader(result, url);
						}
					}
				});
			}
		});
	}

	private static File getFile(String dir, String url) {
		// E.g. a hash of 255 gives "img_ff"; a negative hash gives eight hex digits.
		return new File(dir, "img_" + Integer.toHexString(url.hashCode()));
	}

	/**
	 * 下载到临时文件再改名，避免读到不完整的图片
	 */
	private static File download(String dir, String url) {
		File file = getFile(dir, url);
		// The thread id makes the temporary name unique per worker thread.
		File temp = new File(dir, file.getName() + ".tmp" + Thread.currentThread().getId());
		try {
			new File(dir).mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			// The final file is returned only when the rename succeeds.
			return temp.renameTo(file) ? file : null;
		} catch (Exception e) {
			temp.delete();
			return null;
		}
	}
}
