/*
 * Holds one message-board record: the posted content, an optional reply and its color, the
 * poster's ID and nickname, and the post time. The post time is kept as text rather than a parsed
 * time value. All values go in and out through plain accessors with no checks.
 */
package com.jalnodex.tanmushenqi.bean;

public class MsgBoardInfo {
	/** 记录ID */
	private int RecID;
	/** 发布内容 */
	private String Content;
	/** 回复内容 */
	private String ReplyContent;
	/** 回复颜色 */
	private String ReplyColor;
	/** 会员ID */
	private int ClientID;
	/** 会员呢称 */
	private String ClientName;
	/** 发布时间 */
	private String PostTime;

	public int getClientID() {
		return ClientID;
	}

	public String getClientName() {
		return ClientName;
	}

	public String getContent() {
		return Content;
	}

	public String getPostTime() {
		return PostTime;
	}

	public int getRecID() {
		return RecID;
	}

	public String getReplyColor() {
		return ReplyColor;
	}

	public String getReplyContent() {
		return ReplyContent;
	}

	public void setClientID(int clientID) {
		ClientID = clientID;
	}

	public void setClientName(String clientName) {
		ClientName = clientName;
	}

	public void setContent(String content) {
		Content = content;
	}

	public void setPostTime(String postTime) {
		PostTime = postTime;
	}

	public void setRecID(int recID) {
		RecID = recID;
	}

	/**
	 * Keeps the color string exactly as given. Its format is not validated here.
	 */
	public void setReplyColor(String replyColor) {
		ReplyColor = replyColor;
	}

	public void setReplyContent(String replyContent) {
		ReplyContent = replyContent;
	}

}
