/*
 * Extends ContactInfo with call-log fields: a second phone string, the call type as an int, the
 * call time as text, a per-number call count and a show flag.
 */
package com.evmelin.lcgg.mode;

public class CallLogInfo extends ContactInfo {
	private String phone2;
	private int callLogType;
	private String calltime;
	// 同一号码的通话次数，第一条记录算一次
	private int callCount = 1;
	private boolean show;

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public int getCallLogType() {
		return callLogType;
	}

	public void setCallLogType(int callLogType) {
		this.callLogType = callLogType;
	}

	public String getCalltime() {
		return calltime;
	}

	public void setCalltime(String calltime) {
		this.calltime = calltime;
	}

	public int getCallCount() {
		return callCount;
	}

	/**
	 * Replaces the count; the starting value of 1 stands for the first record, so adding one more
	 * call means passing the current count plus one.
	 */
	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
