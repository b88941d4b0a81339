/*
 * Lists saved drafts and opens one for editing. Each row shows the title, time, content and mark
 * stored in its map. A tap on the row or on its edit button starts SendDrafts with the draft's
 * title, mark, raw article_content, the sb value as relatImg, sdCard, and biaozhi "0". The shown
 * text and the text sent to the editor come from different keys, so what is shown may differ from
 * what gets edited.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.function.SendDrafts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 草稿箱的行：标题、时间、去掉图片的正文、标签。点击一行（或“编辑”）把草稿交给SendDrafts继续编辑、发表。
 */
public class DraftsAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;

	public DraftsAdapter(Activity activity, ArrayList<HashMap<String, String>> data, File cache) {
		this.activity = activity;
		this.data = data;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled but not holder-cached, so every bind looks up its views again.
			convertView = inflater.inflate(R.layout.drafts_item, parent, false);
		}
		HashMap<String, String> map = data.get(position);
		((TextView) convertView.findViewById(R.id.drafts_title)).setText(map.get("title"));
		((TextView) convertView.findViewById(R.id.drafts_time)).setText(map.get("time"));
		((TextView) convertView.findViewById(R.id.drafts_content)).setText(map.get("content"));
		String mark = map.get("mark");
		((TextView) convertView.findViewById(R.id.drafts_mark)).setText(
				mark == null || "null".equals(mark) ? "" : mark);
		// One listener serves both the row and the edit button. It reads the draft by the captured
		// position at click time, so it gets whatever map sits at that index then.
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> draft = data.get(position);
				Intent intent = new Intent(activity, SendDrafts.class);
				intent.putExtra("biaozhi", "0");
				intent.putExtra("title", draft.get("title"));
				intent.putExtra("mark", draft.get("mark"));
				// 原始正文（含图片的本地路径），SendDrafts把这些路径换回服务器上的图片
				intent.putExtra("content", draft.get("article_content"));
				intent.putExtra("relatImg", draft.get("sb"));
				intent.putExtra("sdCard", draft.get("sdCard"));
				activity.startActivity(intent);
			}
		};
		convertView.setOnClickListener(open);
		// Set on every bind because a recycled row still carries the listener of the position it
		// showed before.
		convertView.findViewById(R.id.drafts_edit).setOnClickListener(open);
		return convertView;
	}
}
