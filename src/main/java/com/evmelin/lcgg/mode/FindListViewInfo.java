/*
 * Carries one list entry's title, logo string, sort number, type number and description, each
 * stored as given with no checks; ints start at 0 and strings at null until set.
 */
package com.evmelin.lcgg.mode;

public class FindListViewInfo {
	private String title;
	private String logo;
	private int sort;
	private int type;
	private String describle;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescrible() {
		return describle;
	}

	public void setDescrible(String describle) {
		this.describle = describle;
	}
}
