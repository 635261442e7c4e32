/*
 * Holds one contact's name, first phone number, pinyin, sort key, phone area text and a call-item
 * flag as plain fields behind getters and setters. Nothing is checked or derived here, so strings
 * start null and the flag starts false until set.
 */
package com.evmelin.lcgg.mode;

public class ContactInfo {
	private String name;
	private String phone1;
	private String pinYin;
	/**
	 * Held exactly as set; this class neither computes nor compares sort keys.
	 */
	private String sortKey;
	private String phoneAera;
	private boolean showCallItem;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getPhoneAera() {
		return phoneAera;
	}

	public boolean isShowCallItem() {
		return showCallItem;
	}

	public void setShowCallItem(boolean showCallItem) {
		this.showCallItem = showCallItem;
	}
}
