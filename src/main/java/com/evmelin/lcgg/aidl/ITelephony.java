/*
 * Declares two no-argument calls, one to silence the ringer and one to answer a ringing call.
 */
package com.evmelin.lcgg.aidl;

/**
 * 电话服务中自动接听用到的两个方法
 */
public interface ITelephony {
	void silenceRinger();

	void answerRingingCall();
}
