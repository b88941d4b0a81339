package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen: the feed of followed doctors, the activity feed and the feed rows' actions. */
public class HomeFeedTest extends AppTestCase {
	private String meId, authorId;

	private String seed() throws Exception {
		JSONObject me = doctor("13900000001", "王医生");
		signIn(me);
		meId = me.getString("id");
		authorId = doctor("13900000002", "张医生").getString("id");
		post("changefollowers", "type", "0", "followeredId", authorId, "followerId", meId);
		SystemConstant.onKeyDownFreash = 0;
		return doctor("13900000003", "赵医生").getString("id");
	}

	private String article(String doctorId, String title) throws Exception {
		return post("insert", "title", title, "content", title + "的正文", "doctor.id", doctorId, "isSubmit", "1",
				"mark", "心脏,饮食").getJSONObject("data").getString("id");
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Rows of the feed: the list's own header and the suggestion card come first, the footer last. */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 3;
	}

	private void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void homeFeedShowsFollowedDoctorsArticlesNewestFirst() throws Exception {
		String otherId = seed();
		for (int i = 1; i <= 11; i++) {
			article(authorId, "文章" + i);
		}
		article(otherId, "未关注的文章");
		post("insertunread", "doctorId", authorId);
		FirstActivity home = open(FirstActivity.class, new Intent());
		final ListView list = (ListView) home.findViewById(R.id.listView);
		final TextView badge = (TextView) home.findViewById(R.id.attention_number);
		waitFor(() -> rows(list) == 10 && badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		assertEquals("文章11", text(list, 2, R.id.title));
		assertEquals("张医生", text(list, 2, R.id.name));
		// the suggested doctor: follow, then dismiss
		assertEquals("赵医生", ((TextView) home.findViewById(R.id.maybe_name)).getText().toString());
		home.findViewById(R.id.maybe_guanzhu).performClick();
		waitFor(() -> post("selallfollowdoctor", "doctorId", meId).getJSONArray("data").length() == 2);
		home.findViewById(R.id.id_del_attention).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.maybe_layout).getVisibility());
		// load more through the footer, then pull to refresh
		row(list, list.getAdapter().getCount() - 1).performClick();
		waitFor(() -> rows(list) == 11);
		assertEquals("文章1", text(list, 12, R.id.title));
		article(authorId, "新文章");
		pullDown(list);
		waitFor(() -> rows(list) == 10 && "新文章".equals(text(list, 2, R.id.title)));
		// a double tap on the home tab reloads and clears the badge here and on the server
		home.findViewById(R.id.firstpage_btn).performClick();
		home.findViewById(R.id.firstpage_btn).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		waitFor(() -> "0".equals(post("selallunread", "doctorId", meId).getString("data")));
		// a row opens the article
		waitFor(() -> rows(list) == 10);
		list.performItemClick(row(list, 3), 3, 3);
		assertEquals(ArticleDetialActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("文章11", new JSONObject(SystemHelper.getCurrentArticle(app)).getString("title"));
	}
}
