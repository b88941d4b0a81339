/*
 * A plain holder for one chat message: MainActivity fills it from stored conversations, from its
 * own sends and from pushes, and its adapter reads it to choose the side, time and text.
 */
package com.ixnonex.android.libr.voice;

/**
 * 聊天列表中的一条消息。
 */
public class ChatMsgEntity {
	/** 发送者（推送的from：对方的IM用户名） */
	private String name;
	/** 推送带来的发送者医生信息（JSON文本） */
	private String doctor;
	/**
	 * Formatted as yyyy-MM-dd HH:mm:ss by MainActivity; it may be null until MainActivity.send
	 * fills in the current time.
	 */
	private String date;
	private String text;
	/** true为收到的消息，false为自己发的 */
	private boolean isComMsg;
	/** 1表示来自推送 */
	private int isJpush;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns isComMsg; when it is true the adapter aligns the row to the left.
	 */
	public boolean getMsgType() {
		return isComMsg;
	}

	public void setMsgType(boolean isComMsg) {
		this.isComMsg = isComMsg;
	}

	public void setIsJpush(int isJpush) {
		this.isJpush = isJpush;
	}
}
