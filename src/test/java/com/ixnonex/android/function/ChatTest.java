/*
 * Runs the chat against the IM client library. Before each test, two newly registered doctors get
 * IM accounts and the first is signed in to the app, while nobody is signed in to IM. One test has
 * the second doctor write first, then follows the doctor page's message button into the chat and
 * sends a reply. The other test checks the empty-text and missing-target paths.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.im.ChatActivity;
import com.ixnonex.android.libr.voice.ChatMsgEntity;
import com.ixnonex.android.libr.voice.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;

/** Chat with a doctor through the IM service, from the message button of the doctor's page. */
public class ChatTest extends AppTestCase {
	/**
	 * Static so the count carries across the test instances of one run, giving each test its own
	 * phone numbers.
	 */
	private static int pairs;
	private JSONObject me, other;

	@Before
	public void doctors() throws Exception {
		// IM keeps its users and messages for the whole run: a new pair each test
		pairs++;
		// For the second test this gives 13900002001 here and 13900002002 below.
		me = doctor("1390000" + pairs + "001", "张医生");
		other = doctor("1390000" + pairs + "002", "李医生");
		// Both have IM accounts, as RegisterActivity makes them; nobody is signed in to IM yet.
		JMessageClient.register(me.getString("dtrUsername"), "123456", null);
		JMessageClient.register(other.getString("dtrUsername"), "123456", null);
		JMessageClient.logout();
		signIn(me);
	}

	/**
	 * Hides the base open. It opens the chat and waits until the list shows exactly rows messages,
	 * so a wrong count fails by timeout.
	 */
	private ListView open(Intent intent, int rows) throws Exception {
		MainActivity chat = open(ChatActivity.class, intent);
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		waitFor(() -> list.getCount() == rows);
		return list;
	}

	@Test
	public void messageButtonOpensTheConversationAndSendsTypedText() throws Exception {
		// the other doctor wrote first
		JMessageClient.login(other.getString("dtrUsername"), "123456", null);
		JMessageClient.sendMessage(Conversation.createSingleConversation(me.getString("dtrUsername"))
				.createSendTextMessage("张医生好"));
		JMessageClient.logout();
		DoctorDetialActivity page = open(DoctorDetialActivity.class,
				new Intent().putExtra("doctorId", other.getString("id")));
		// The null check guards the cast until the page's name view can be found and the doctor's
		// name has loaded into it.
		waitFor(() -> page.findViewById(R.id.name_tm) != null
				&& "李医生".equals(((TextView) page.findViewById(R.id.name_tm)).getText().toString()));
		page.findViewById(R.id.letter_btn).performClick();
		Intent chat = nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		ListView list = open(chat, 1);
		assertEquals("张医生好", ((ChatMsgEntity) list.getItemAtPosition(0)).getText());
		((EditText) list.getRootView().findViewById(R.id.chat_input)).setText("明天见");
		list.getRootView().findViewById(R.id.chat_send).performClick();
		waitFor(() -> list.getCount() == 2);
		ChatMsgEntity sent = (ChatMsgEntity) list.getItemAtPosition(1);
		assertEquals("明天见", sent.getText());
		// The sent message's type is false, which sets it apart from the received one.
		assertTrue(!sent.getMsgType());
		// The conversation now holds both the received message and the sent one.
		assertEquals(2, Conversation.createSingleConversation(other.getString("dtrUsername")).getAllMessage().size());
	}

	@Test
	public void emptyTextIsNotSentAndNoTargetClosesTheChat() throws Exception {
		ListView list = open(new Intent().putExtra("targetID", other.getString("dtrUsername")), 0);
		list.getRootView().findViewById(R.id.chat_send).performClick();
		assertEquals("请输入内容", toast());
		assertEquals(0, list.getCount());
		assertEquals(0, Conversation.createSingleConversation(other.getString("dtrUsername")).getAllMessage().size());
		// Without a targetID extra, the chat toasts and finishes at once.
		MainActivity none = open(ChatActivity.class, new Intent());
		assertEquals("没有聊天对象", toast());
		assertTrue(none.isFinishing());
	}
}
