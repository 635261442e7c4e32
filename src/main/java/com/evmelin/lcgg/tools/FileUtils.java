/*
 * File helpers for UTF-8 text files in a directory: reading, writing with directory creation,
 * deleting, and pruning old files. Failures are swallowed: reading returns null, writing prints
 * the stack trace, and deletions ignore their boolean result.
 */
package com.evmelin.lcgg.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	// 超过这个时间的文件由 deleteFileByDate 删除
	private static final long KEEP_MILLIS = 3L * 24 * 60 * 60 * 1000;

	/**
	 * 读取文本文件，文件不存在或读取失败时返回 null
	 */
	public String readTxt(String dir, String fileName) {
		File file = new File(dir, fileName);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 保存文本文件，目录不存在时先创建
	 */
	public void saveTxtFile(String dir, String fileName, String text) {
		File folder = new File(dir);
		folder.mkdirs();
		try {
			// Overwrites any existing file of that name instead of appending.
			OutputStream out = new FileOutputStream(new File(folder, fileName));
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteFile(String path) {
		new File(path).delete();
	}

	public void deleteFile(String dir, String fileName) {
		new File(dir, fileName).delete();
	}

	/**
	 * 删除目录中几天前的文件
	 */
	public void deleteFileByDate(String dir) {
		File[] files = new File(dir).listFiles();
		// listFiles returns null when dir is missing or not a directory.
		if (files == null) {
			return;
		}
		// Anything last modified before now minus three days goes; e.g. a file touched four days
		// ago is deleted, one touched two days ago is kept.
		long limit = System.currentTimeMillis() - KEEP_MILLIS;
		for (File file : files) {
			if (file.isFile() && file.lastModified() < limit) {
				file.delete();
			}
		}
	}
}
