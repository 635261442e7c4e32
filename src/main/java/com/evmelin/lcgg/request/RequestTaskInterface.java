/*
 * Callback for a finished request's text result; both RequestTask and DownLoadAPK pass an empty
 * string on failure.
 */
package com.evmelin.lcgg.request;

public interface RequestTaskInterface {
	void postExecute(String result);
}
