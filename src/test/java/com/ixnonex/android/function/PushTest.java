/*
 * Sends the push service's broadcasts straight to the app and checks what MyReceiver starts or
 * shows. Opened notifications route by their JSON extra to an article or a chat. Custom messages
 * join the open chat only when they come from its partner. Setup registers both doctors' chat
 * accounts, logs out of chat and signs in as the first doctor.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.libr.voice.ChatMsgEntity;
import com.ixnonex.android.libr.voice.MainActivity;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.SystemHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import cn.jpush.im.android.api.JMessageClient;

/** Pushes as the push service broadcasts them to libr.voice.MyReceiver. */
public class PushTest extends AppTestCase {
	private JSONObject me, other;

	@Before
	public void doctors() throws Exception {
		me = doctor("13700000031", "张医生");
		other = doctor("13700000032", "李医生");
		// Both accounts exist on the chat service before any chat screen opens, and logout leaves
		// no chat session open.
		JMessageClient.register(me.getString("dtrUsername"), "123456", null);
		JMessageClient.register(other.getString("dtrUsername"), "123456", null);
		JMessageClient.logout();
		signIn(me);
		// the process was started by the push: no screen registered itself
		MyReceiver.mainActivity = null;
	}

	private void push(String action, String extra, String message) {
		// The action gets the push service's prefix, and the package and category limit delivery
		// to this app.
		app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("cn.jpush.android.EXTRA", extra)
				.putExtra("cn.jpush.android.MESSAGE", message));
		// Idling runs the receiver, and anything it starts, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openedNotificationOpensTheArticleOrTheChat() throws Exception {
		push("NOTIFICATION_OPENED", "{\"article\":\"7\"}", null);
		Intent article = nextStarted();
		assertEquals(ArticleDetialActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("7", article.getStringExtra("articleId"));
		// A doctor extra holds a whole doctor JSON, which is saved as currentDoctorto for the chat
		// screen it opens.
		push("NOTIFICATION_OPENED", new JSONObject().put("doctor", other.toString()).toString(), null);
		Intent chat = nextStarted();
		assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other.toString(), SystemHelper.getString(app, "currentDoctorto"));
		MainActivity screen = open(MainActivity.class, chat);
		assertEquals("李医生", ((TextView) screen.findViewById(R.id.chat_title)).getText().toString());
		// extras that are not JSON open nothing
		push("NOTIFICATION_OPENED", "打开", null);
		assertNull(nextStarted());
	}

	@Test
	public void customMessageShowsInTheOpenChat() throws Exception {
		MainActivity chat = open(MainActivity.class,
				new Intent().putExtra("targetID", other.getString("dtrUsername")));
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// The sender is the open chat's partner, so the text joins the list as an entry with
		// msgType true.
		push("MESSAGE_RECEIVED", new JSONObject().put("from", other.getString("dtrUsername"))
				.put("doctor", other.toString()).toString(), "在吗");
		assertEquals(1, list.getCount());
		ChatMsgEntity shown = (ChatMsgEntity) list.getItemAtPosition(0);
		assertEquals("在吗", shown.getText());
		assertEquals(true, shown.getMsgType());
		// from someone else: only a toast, the conversation stays as it was
		push("MESSAGE_RECEIVED", new JSONObject().put("from", "13700000099").put("doctor", "{}").toString(), "你好");
		// The toast joins sender and text with a full-width colon.
		assertEquals("13700000099：你好", toast());
		assertEquals(1, list.getCount());
	}
}
