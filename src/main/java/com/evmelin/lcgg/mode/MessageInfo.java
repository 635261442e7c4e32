/*
 * Holds one message's id, title, content and creation time, all as strings exactly as set, so the
 * time is not parsed or checked here and every field starts null.
 */
package com.evmelin.lcgg.mode;

public class MessageInfo {
	private String id;
	private String title;
	private String content;
	private String createtime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
}
