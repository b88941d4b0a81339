// Stand-in for the JMessage IM SDK's cn.jpush.im.android.api.JMessageClient: a plain IM sign-in
// service that keeps its users, and the one-to-one text messages between them, in memory (for the
// life of the process). Each call does its work at once and answers through its BasicCallback,
// posted to the main thread (0 = ok, otherwise an error code with a description; the codes are the
// ones im.HandleResponseCode names: 898001 user exists, 801003 no such user,
// 871300 not signed in, 871303/871304 no user name/password, 871301 other bad argument).
package cn.jpush.im.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {

	private static final int OK = 0;
	private static final int USER_EXISTS = 898001;
	private static final int USER_NOT_FOUND = 801003;
	private static final int NOT_LOGGED_IN = 871300;
	private static final int INVALID_USER_NAME = 871303;
	private static final int INVALID_PASSWORD = 871304;
	private static final int INVALID_ARGUMENT = 871301;

	/** One registered IM account. */
	private static class Account {
		String nickname;
		File avatar;
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Every message sent, oldest first. */
	private static final List<Message> messages = new ArrayList<Message>();
	private static String currentUser;
	private static Context appContext;

	/**
	 * Only keeps a context, which nothing else here reads, while the real init starts the IM SDK.
	 */
	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static void register(String userName, String password, BasicCallback callback) {
		int code;
		String desc;
		synchronized (JMessageClient.class) {
			if (isEmpty(userName)) {
				code = INVALID_USER_NAME;
				desc = "no user name";
			} else if (isEmpty(password)) {
				code = INVALID_PASSWORD;
				desc = "no password";
			} else if (accounts.containsKey(userName)) {
				code = USER_EXISTS;
				desc = "user " + userName + " already exists";
			} else {
				accounts.put(userName, new Account());
				code = OK;
				desc = "registered " + userName;
			}
		}
		answer(callback, code, desc);
	}

	/**
	 * A plain stand-in of the sign-in: the IM passwords the app sends are placeholders, so any
	 * password signs the user in, and a user this process has not seen is created.
	 */
	public static void login(String userName, String password, BasicCallback callback) {
		int code;
		String desc;
		synchronized (JMessageClient.class) {
			if (isEmpty(userName)) {
				code = INVALID_USER_NAME;
				desc = "no user name";
			} else {
				if (!accounts.containsKey(userName)) {
					accounts.put(userName, new Account());
				}
				currentUser = userName;
				code = OK;
				desc = "logged in as " + userName;
			}
		}
		answer(callback, code, desc);
	}

	public static synchronized void logout() {
		currentUser = null;
	}

	/** The signed-in user's profile, or null when nobody is signed in. */
	public static synchronized UserInfo getMyInfo() {
		if (currentUser == null) {
			return null;
		}
		return new UserInfo(currentUser, accounts.get(currentUser).nickname);
	}

	public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
		int code;
		String desc;
		synchronized (JMessageClient.class) {
			if (currentUser == null) {
				code = NOT_LOGGED_IN;
				desc = "not logged in";
			} else if (field == null || info == null || !currentUser.equals(info.getUserName())) {
				code = INVALID_ARGUMENT;
				desc = "no field, or not the signed-in user's info";
			} else {
				// Field has the one member nickname.
				accounts.get(currentUser).nickname = info.getNickname();
				code = OK;
				desc = "nickname of " + currentUser + " set to " + info.getNickname();
			}
		}
		answer(callback, code, desc);
	}

	/**
	 * Only records the file against the user and checks that it exists. Nothing is uploaded,
	 * unlike the real SDK, which sends the avatar to its server.
	 */
	public static void updateUserAvatar(File avatar, BasicCallback callback) {
		int code;
		String desc;
		synchronized (JMessageClient.class) {
			if (currentUser == null) {
				code = NOT_LOGGED_IN;
				desc = "not logged in";
			} else if (avatar == null || !avatar.isFile()) {
				code = INVALID_ARGUMENT;
				desc = "no such file: " + avatar;
			} else {
				accounts.get(currentUser).avatar = avatar;
				code = OK;
				desc = "avatar of " + currentUser + " set to " + avatar.getPath();
			}
		}
		answer(callback, code, desc);
	}

	/** Sends a message made by Conversation.createSendTextMessage; answers through its own callback. */
	public static void sendMessage(Message message) {
		int code;
		String desc;
		synchronized (JMessageClient.class) {
			UserInfo from = message.getFromUser();
			String target = message.getTargetID();
			if (currentUser == null || from == null || !currentUser.equals(from.getUserName())) {
				code = NOT_LOGGED_IN;
				desc = "the sender is not signed in";
			} else if (target == null || !accounts.containsKey(target)) {
				code = USER_NOT_FOUND;
				desc = "user " + target + " does not exist";
			} else if (message.getContent() == null || isEmpty(message.getContent().getText())) {
				code = INVALID_ARGUMENT;
				desc = "empty message";
			} else if (messages.contains(message)) {
				code = INVALID_ARGUMENT;
				desc = "message already sent";
			} else {
				messages.add(message);
				code = OK;
				desc = "sent to " + target;
			}
		}
		answer(message.getOnSendCompleteCallback(), code, desc);
	}

	/**
	 * The messages between the signed-in user and otherUser, both ways, oldest first (empty when
	 * nobody is signed in); read by Conversation.getAllMessage.
	 */
	public static synchronized List<Message> getSingleConversationMessages(String otherUser) {
		List<Message> result = new ArrayList<Message>();
		if (currentUser == null || otherUser == null) {
			return result;
		}
		for (Message message : messages) {
			String from = message.getFromUser().getUserName();
			String to = message.getTargetID();
			if ((currentUser.equals(from) && otherUser.equals(to)) || (otherUser.equals(from) && currentUser.equals(to))) {
				result.add(message);
			}
		}
		return result;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The service's reply arrives later, on the main thread, like a network answer would. */
	private static void answer(final BasicCallback callback, final int code, final String desc) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(code, desc);
			}
		});
	}
}
