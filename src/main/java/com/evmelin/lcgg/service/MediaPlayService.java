/*
 * Started service that loops the tone file saved by DownLoadMusic when that file exists, and stops
 * and releases the player when destroyed. Further start commands leave a running player alone,
 * binding is not supported, and the system does not restart it after being killed.
 */
package com.evmelin.lcgg.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.evmelin.lcgg.request.DownLoadMusic;
import com.evmelin.lcgg.tools.Log;

import java.io.File;

/**
 * 循环播放 DownLoadMusic 保存的拨号等待音，服务停止时停止播放
 */
public class MediaPlayService extends Service {
	private MediaPlayer mMediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mMediaPlayer == null) {
			String path = DownLoadMusic.getMusicPath();
			if (new File(path).isFile()) {
				MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(path);
					player.setLooping(true);
					player.prepare();
					player.start();
					// Assigned only after start succeeds, so a failed setup leaves the field null
					// and the next start command tries again.
					mMediaPlayer = player;
				} catch (Exception e) {
					Log.i("MediaPlayService", "play failed: " + e, true);
					player.release();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}
}
