/*
 * Holds one partner business shown by BusinessAdapter: the id, title, address, description text in
 * contenxt, an integer evaluate value shown after 评价：, and the img string passed to
 * ImageDownLoader.
 */
package com.evmelin.lcgg.mode;

public class BusinessInfo {
	private int id;
	private String title;
	private String address;
	private String contenxt;
	private int evaluate;
	private String img;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContenxt() {
		return contenxt;
	}

	public void setContenxt(String contenxt) {
		this.contenxt = contenxt;
	}

	public int getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(int evaluate) {
		this.evaluate = evaluate;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
