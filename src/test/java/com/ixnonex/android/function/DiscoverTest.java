package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshListView;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.FlowLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The discover screen: banner, hot tags, today's recommended doctor, unread badges. */
public class DiscoverTest extends AppTestCase {
	@Before
	public void noPushCounters() {
		MyReceiver.commentNumber = MyReceiver.praiseNumber = MyReceiver.systemNumber = null;
	}

	@Test
	public void discoverShowsBannerTagsTodaysDoctorAndBadges() throws Exception {
		JSONObject me = doctor("13800000801", "王医生");
		String author = doctor("13800000802", "李医生").getString("id");
		String other = doctor("13800000803", "张医生").getString("id");
		post("changefollowers", "followeredId", author, "followerId", me.getString("id"), "type", "0");
		String article = post("insert", "title", "感冒的预防", "content", "多喝水", "doctor.id", author, "mark", "感冒,发烧",
				"isSubmit", "1").getJSONObject("data").getString("id");
		post("insertunread", "doctorId", author);
		post("onsiteshare", "articleId", article, "doctorId", "13800000801", "id", author);
		signIn(me);
		SearchArticleActivity screen = open(SearchArticleActivity.class, null);
		FlowLayout tags = screen.findViewById(R.id.id_flowlayout);
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.messageList)).getRefreshableView();
		TextView home = screen.findViewById(R.id.attention_number);
		TextView news = screen.findViewById(R.id.news_number);
		waitFor(() -> tags.getChildCount() == 2 && list.getHeaderViewsCount() == 2 && "1".equals(home.getText().toString())
				&& "1".equals(news.getText().toString()));
		ViewFlipper banner = screen.findViewById(R.id.flipper);
		assertEquals(4, banner.getChildCount());
		assertTrue(banner.isFlipping());
		assertEquals("感冒", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("发烧", ((TextView) tags.getChildAt(1)).getText().toString());
		assertEquals("张医生", ((TextView) screen.findViewById(R.id.maybe_name)).getText().toString());
		assertEquals("协和医院", ((TextView) screen.findViewById(R.id.maybe_hospital)).getText().toString());
		Button follow = screen.findViewById(R.id.maybe_guanzhu);
		follow.performClick();
		assertEquals("已关注", follow.getText().toString());
		waitFor(() -> post("selallfollowdoctor", "doctorId", me.getString("id")).getJSONArray("data").toString()
				.contains("\"id\":" + other));
	}
}
