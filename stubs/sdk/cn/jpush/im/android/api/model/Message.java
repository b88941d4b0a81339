// Stand-in for the JMessage IM SDK's cn.jpush.im.android.api.model.Message: one one-to-one text
// message, made by Conversation.createSendTextMessage and sent with JMessageClient.sendMessage,
// which answers through the callback set with setOnSendCompleteCallback.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.api.BasicCallback;

public class Message {

	private final UserInfo fromUser;
	private final String targetID;
	private final TextContent content;
	private final long createTime;
	private BasicCallback onSendComplete;

	Message(UserInfo fromUser, String targetID, TextContent content) {
		this.fromUser = fromUser;
		this.targetID = targetID;
		this.content = content;
		this.createTime = System.currentTimeMillis();
	}

	/** The sender (the user signed in when the message was made); null if nobody was. */
	public UserInfo getFromUser() {
		return fromUser;
	}

	/** The receiver's user name; read by JMessageClient.sendMessage. */
	public String getTargetID() {
		return targetID;
	}

	public TextContent getContent() {
		return content;
	}

	/** Milliseconds since the epoch. */
	public long getCreateTime() {
		return createTime;
	}

	public void setOnSendCompleteCallback(BasicCallback callback) {
		onSendComplete = callback;
	}

	/** Read by JMessageClient.sendMessage. */
	public BasicCallback getOnSendCompleteCallback() {
		return onSendComplete;
	}
}
