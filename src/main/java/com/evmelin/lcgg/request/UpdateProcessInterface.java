/*
 * Callback for download progress as a whole percent; DownLoadAPK calls it on the main thread.
 */
package com.evmelin.lcgg.request;

public interface UpdateProcessInterface {
	void processUpate(int percent);
}
