package com.ixnonex.android.item;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.OtherPraiseAdapter;
import com.ixnonex.android.function.UnreadCommentsInformation;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谁赞了我的哪篇文章（URL_SELUNREADPRAISE，每页10条），下拉刷新、上拉加载；
 * 每行可以评论（OtherPraiseAdapter打开SendCommentsActivity）。
 */
public class OtherPraise extends UnreadCommentsInformation {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.unread_title)).setText("赞");
	}

	@Override
	protected BaseAdapter createAdapter(ArrayList<HashMap<String, String>> list) {
		return new OtherPraiseAdapter(this, list, null);
	}

	@Override
	protected String urlKey() {
		return "URL_SELUNREADPRAISE";
	}

	/** 每条赞：praiseTime、doctor（点赞的人）、article（我的文章，含doctor作者与articleMap） */
	@Override
	protected HashMap<String, String> row(JSONObject praise) throws JSONException {
		JSONObject doctor = praise.getJSONObject("doctor");
		JSONObject article = praise.getJSONObject("article");
		JSONObject author = article.optJSONObject("doctor");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("doctorId", author == null ? SystemHelper.getDoctorId(this) : text(author, "id"));
		map.put("replay", text(doctor, "id"));
		map.put("protiait", text(doctor, "dtrHeadProtiait"));
		map.put("name", text(doctor, "dtrName"));
		map.put("time", SystemHelper.formatDate(text(praise, "praiseTime")));
		putArticle(map, article);
		return map;
	}
}
