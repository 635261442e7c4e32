/*
 * Reuses DownLoadAPK's download, progress and callback flow but saves to a fixed file under
 * Common.mRootDirPath, whose path MediaPlayService reads through getMusicPath.
 */
package com.evmelin.lcgg.request;

import android.content.Context;

import com.evmelin.lcgg.tools.Common;

/**
 * 下载拨号等待音到 Common.mRootDirPath，MediaPlayService 播放同一个文件。
 * postExecute 收到文件路径，失败时为 ""（不为 null）。
 */
public class DownLoadMusic extends DownLoadAPK {
	public static final String MUSIC_FILE_NAME = "call_wait_tone";

	public DownLoadMusic(RequestTaskInterface listener, String url, UpdateProcessInterface process, Context context) {
		super(listener, url, process, context);
	}

	public static String getMusicPath() {
		return Common.mRootDirPath + "/" + MUSIC_FILE_NAME;
	}

	/**
	 * Read once by execute, so the target is fixed when the download starts.
	 */
	@Override
	protected String getPath() {
		return getMusicPath();
	}
}
