/*
 * Single-chat screen: onCreate resolves the chat partner and title from the intent or the saved
 * doctor JSON, then loads the conversation, logging in through JMessageClient first if no user is
 * signed in. The messages list is shared by loadConversation, send, the send callback and
 * ChatAdapter, and showMessages refreshes the list and scrolls it after each change. onResume
 * registers this instance in MyReceiver.mainActivity so pushes reach send; onDestroy removes it.
 * Sending is refused until loadConversation has created the conversation.
 */
package com.ixnonex.android.libr.voice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonex.android.R;
import com.ixnonex.android.model.EbDoctorInfo;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

/**
 * 单聊界面：与targetID（对方的IM用户名）的会话记录，输入文字发送。
 * 没有targetID时（点开医生的推送通知）聊天对象取自"currentDoctorto"（医生JSON的dtrUsername）。
 * 推送的自定义消息由MyReceiver经send交给这里显示。
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/** 聊天界面是否在前台 */
	public static boolean isForeground = false;
	private String targetID;
	private Conversation conversation;
	private List<ChatMsgEntity> messages = new ArrayList<ChatMsgEntity>();
	private BaseAdapter adapter;
	private ListView listView;
	private EditText input;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		setContentView(R.layout.chat_main);
		JMessageClient.init(this);
		targetID = getIntent().getStringExtra("targetID");
		String title = targetID;
		// An unsaved key comes back as "", which is replaced by "{}" so the JSON parse still
		// succeeds.
		String saved = SystemHelper.getString(this, "currentDoctorto");
		try {
			JSONObject doctor = new JSONObject("".equals(saved) ? "{}" : saved);
			if (targetID == null) {
				// getString throws if the key is absent; control then jumps to the catch with
				// targetID still null, and the check below ends the screen.
				targetID = doctor.getString("dtrUsername");
			}
			// The doctor's name becomes the title only when the partner is that doctor; otherwise
			// the title stays the raw targetID.
			if (targetID.equals(doctor.optString("dtrUsername"))) {
				title = doctor.optString("dtrName", targetID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (targetID == null || "".equals(targetID.trim())) {
			Toast.makeText(this, "没有聊天对象", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.chat_title)).setText(title == null ? targetID : title);
		findViewById(R.id.chat_back).setOnClickListener(this);
		findViewById(R.id.chat_send).setOnClickListener(this);
		input = (EditText) findViewById(R.id.chat_input);
		listView = (ListView) findViewById(R.id.chat_list);
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);
		// With no logged-in user, loading waits for the login callback, and conversation stays
		// null until status 0 arrives.
		if (JMessageClient.getMyInfo() == null) {
			// 还没有登录聊天服务：用当前医生的账号登录后再读会话
			EbDoctorInfo doctor = (EbDoctorInfo) SystemHelper.getObject(this, "currentDoctor", new EbDoctorInfo());
			JMessageClient.login(doctor == null ? null : doctor.getDtrUsername(), "123456", new BasicCallback() {
				@Override
				public void gotResult(int status, String desc) {
					if (status == 0) {
						loadConversation();
					} else {
						Toast.makeText(MainActivity.this, "聊天服务登录失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			loadConversation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MyReceiver checks isForeground and calls send on mainActivity; onDestroy clears the
		// reference only if it still points here, so a newer instance keeps its registration.
		isForeground = true;
		MyReceiver.mainActivity = this;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (MyReceiver.mainActivity == this) {
			MyReceiver.mainActivity = null;
		}
		super.onDestroy();
	}

	/** 读出与对方的全部消息 */
	private void loadConversation() {
		conversation = Conversation.createSingleConversation(targetID);
		UserInfo me = JMessageClient.getMyInfo();
		// The list is rebuilt from scratch, so calling this again never duplicates messages.
		messages.clear();
		for (Message message : conversation.getAllMessage()) {
			ChatMsgEntity entity = new ChatMsgEntity();
			String from = message.getFromUser().getUserName();
			entity.setName(from);
			// A message counts as received unless it came from my own user name; if my info is
			// unavailable, every message counts as received.
			entity.setMsgType(me == null || !me.getUserName().equals(from));
			entity.setDate(format.format(new Date(message.getCreateTime())));
			entity.setText(((TextContent) message.getContent()).getText());
			messages.add(entity);
		}
		showMessages();
	}

	/** 显示一条推送来的消息（MyReceiver调用） */
	public void send(ChatMsgEntity entity) {
		// A push from anyone other than the current partner is only shown as a toast; a push with
		// no name is treated as coming from the partner.
		if (entity.getName() != null && !entity.getName().equals(targetID)) {
			Toast.makeText(this, entity.getName() + "：" + entity.getText(), Toast.LENGTH_SHORT).show();
			return;
		}
		if (entity.getDate() == null) {
			entity.setDate(format.format(new Date()));
		}
		messages.add(entity);
		showMessages();
	}

	private void showMessages() {
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_back:
			finish();
			break;
		case R.id.chat_send:
			final String text = input.getText().toString();
			if ("".equals(text.trim())) {
				Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
				break;
			}
			if (conversation == null) {
				Toast.makeText(this, "聊天服务未连接", Toast.LENGTH_SHORT).show();
				break;
			}
			// The message joins the list only in the completion callback when status is 0; the
			// input is cleared right away whatever the outcome.
			Message message = conversation.createSendTextMessage(text);
			message.setOnSendCompleteCallback(new BasicCallback() {
				@Override
				public void gotResult(int status, String desc) {
					if (status == 0) {
						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setMsgType(false);
						entity.setDate(format.format(new Date()));
						entity.setText(text);
						messages.add(entity);
						showMessages();
					} else {
						Toast.makeText(MainActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			JMessageClient.sendMessage(message);
			input.setText("");
			break;
		}
	}

	/** 收到的消息靠左，自己的靠右 */
	private class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so gravity, time, text and background are all set on every call
			// and a reused row keeps nothing from its previous message.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.chat_item, parent, false);
			}
			ChatMsgEntity entity = messages.get(position);
			((LinearLayout) convertView).setGravity(entity.getMsgType() ? Gravity.LEFT : Gravity.RIGHT);
			((TextView) convertView.findViewById(R.id.chat_item_time)).setText(entity.getDate());
			TextView text = (TextView) convertView.findViewById(R.id.chat_item_text);
			text.setText(entity.getText());
			text.setBackgroundColor(entity.getMsgType() ? 0xFFEEEEEE : 0xFFC8E6C9);
			return convertView;
		}
	}
}
