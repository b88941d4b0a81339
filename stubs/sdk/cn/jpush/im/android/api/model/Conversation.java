// Stand-in for the JMessage IM SDK's cn.jpush.im.android.api.model.Conversation: the one-to-one
// conversation of the signed-in user with one other user, as JMessageClient's in-memory message
// store holds it.
package cn.jpush.im.android.api.model;

import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;

public class Conversation {

	private final String targetID;

	private Conversation(String targetID) {
		this.targetID = targetID;
	}

	/** The conversation with the user named targetID. */
	public static Conversation createSingleConversation(String targetID) {
		return new Conversation(targetID);
	}

	/** Every message between the signed-in user and the target, both ways, oldest first. */
	public List<Message> getAllMessage() {
		return JMessageClient.getSingleConversationMessages(targetID);
	}

	/** A text message from the signed-in user to the target, to be sent with JMessageClient.sendMessage. */
	public Message createSendTextMessage(String text) {
		return new Message(JMessageClient.getMyInfo(), targetID, new TextContent(text));
	}
}
