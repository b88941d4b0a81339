/*
 * Follows a search from the discover screen through to the screen that lists the authors of the
 * matching articles. The test seeds doctors, a follow and articles through post, then searches the
 * discover screen for 感冒 and checks the two author heads. It opens SearchFollowActivity with the
 * intent that the first head starts, follows and unfollows an author, opens a profile and leaves.
 * A tag search then swaps both the heads and the list for that tag's authors. The discover
 * activity stays open for both halves, so the head and tag views it looks up once are reused
 * later.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshListView;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.FlowLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Following the authors of a search: from the author heads of the discover screen to SearchFollowActivity. */
public class SearchFollowTest extends AppTestCase {
	/**
	 * Posts a submitted article ("isSubmit" 1) by the given author and returns the id the server
	 * assigns. The content is always the same, so only the title and the mark decide whether a
	 * search or a tag finds the article.
	 */
	private String article(String author, String title, String mark) throws Exception {
		return post("insert", "title", title, "content", "多喝水", "doctor.id", author, "isSubmit", "1", "mark", mark)
				.getJSONObject("data").getString("id");
	}

	/**
	 * Throws ClassCastException when the view with that id is not a TextView.
	 */
	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void authorsOfASearchLessFollowedAndSelfAreFollowedAtOnce() throws Exception {
		// The chained assignment sets all three static counters to null, so unread numbers left
		// over from earlier tests in the same JVM cannot leak into this one.
		MyReceiver.commentNumber = MyReceiver.praiseNumber = MyReceiver.systemNumber = null;
		JSONObject me = doctor("13800000851", "王医生");
		String myId = me.getString("id");
		String followed = doctor("13800000852", "赵医生").getString("id");
		String li = doctor("13800000853", "李医生").getString("id");
		String zhang = doctor("13800000854", "张医生").getString("id");
		// The signed-in doctor follows the second doctor (type 0) before searching. This is why
		// that author must be missing from the heads checked below.
		post("changefollowers", "followeredId", followed, "followerId", myId, "type", "0");
		String sun = doctor("13800000855", "孙医生").getString("id");
		// This title does not match 感冒 but carries the mark 护理, which the tag half of the test
		// needs.
		article(sun, "头痛须知", "护理");
		article(followed, "感冒甲", "");
		// This title contains 护理 but its mark is empty. The tag search later shows only the fifth
		// doctor, so a tag matches marks, not titles.
		article(li, "感冒乙护理", "");
		article(zhang, "感冒丙", "");
		article(myId, "感冒丁", "");
		signIn(me);
		SearchArticleActivity discover = open(SearchArticleActivity.class, null);
		ListView results = ((PullToRefreshListView) discover.findViewById(R.id.messageList)).getRefreshableView();
		// The search waits until the list has both of its header views.
		waitFor(() -> results.getHeaderViewsCount() == 2);
		((EditText) discover.findViewById(R.id.search_edit)).setText("感冒");
		// The search starts when the delete view is clicked after the text is set.
		discover.findViewById(R.id.delete).performClick();
		View head = discover.findViewById(R.id.headLayout01);
		waitFor(() -> head.getVisibility() == View.VISIBLE);
		// Four titles match 感冒, but the followed doctor and the signed-in doctor are left out. The
		// heads show the fourth doctor and then the third, in that order.
		assertEquals("张医生", text(head.getRootView(), R.id.name01));
		assertEquals("李医生", text(head.getRootView(), R.id.name02));
		head.performClick();
		Intent intent = nextStarted();
		assertEquals("感冒", intent.getStringExtra("searchText"));

		// Opening the follow screen with the very intent the head started makes it search the same
		// text.
		SearchFollowActivity screen = open(SearchFollowActivity.class, intent);
		ListView authors = screen.findViewById(R.id.searchList);
		// Both conditions are needed: the adapter must be set and its two rows must be laid out
		// before getChildAt can be used.
		waitFor(() -> authors.getAdapter() != null && authors.getChildCount() == 2);
		View row = authors.getChildAt(0);
		assertEquals("张医生", text(row, R.id.name));
		assertEquals("李医生", text(authors.getChildAt(1), R.id.name));
		// a row reused for a doctor without a head picture shows none
		View reused = authors.getAdapter().getView(0, null, authors);
		((ImageView) reused.findViewById(R.id.protiait)).setImageResource(R.drawable.logo);
		// The row is bound first to position 0 and given a drawable by hand, then rebound to
		// position 1, a doctor without a head picture. The null check below proves the adapter
		// clears the picture when a row is reused.
		authors.getAdapter().getView(1, reused, authors);
		assertNull(((ImageView) reused.findViewById(R.id.protiait)).getDrawable());
		// The button text changes at once, but the server is polled below because the follow
		// request completes only later.
		authors.performItemClick(row, 0, 0);
		assertEquals("已关注", text(row, R.id.btnButton));
		// The check matches the JSON text `"id":<id>`, so it relies on the id being written as an
		// unquoted number.
		waitFor(() -> post("selallfollowdoctor", "doctorId", myId).getJSONArray("data").toString()
				.contains("\"id\":" + zhang));
		// A second click on the same row undoes the follow.
		authors.performItemClick(row, 0, 0);
		assertEquals("+关注", text(row, R.id.btnButton));
		waitFor(() -> !post("selallfollowdoctor", "doctorId", myId).getJSONArray("data").toString()
				.contains("\"id\":" + zhang));
		// Clicking the picture, not the row, opens the doctor's detail page with that doctor's id.
		row.findViewById(R.id.protiait).performClick();
		Intent page = nextStarted();
		assertEquals(DoctorDetialActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(zhang, page.getStringExtra("doctorId"));
		// The log is cleared first, so only entries written after back(null) can satisfy the wait
		// below.
		ShadowLog.clear();
		screen.back(null);
		assertTrue(screen.isFinishing());
		// Leaving the screen must eventually log 重复的关注已删除 under the tag DeleteRepeat. The wait
		// polls until that entry appears.
		waitFor(() -> ShadowLog.getLogsForTag("DeleteRepeat").stream().anyMatch(l -> l.msg.equals("重复的关注已删除")));

		// after a tag, the heads and the list are the tag's authors
		FlowLayout tags = discover.findViewById(R.id.id_flowlayout);
		// The tag chips have to be loaded before the tag panel is opened and a tag is tapped.
		waitFor(() -> tags.getChildCount() > 0);
		discover.findViewById(R.id.iv_deail).performClick();
		DiscoverTest.tapTag(discover, "护理");
		// Only the fifth doctor's article has the mark 护理, so only the first head is filled and
		// the second is hidden.
		waitFor(() -> "孙医生".equals(text(head.getRootView(), R.id.name01)));
		assertEquals(View.GONE, discover.findViewById(R.id.headLayout02).getVisibility());
		head.performClick();
		// The follow screen is opened from the intent the head starts, so it lists the authors for
		// the tag.
		ListView tagAuthors = open(SearchFollowActivity.class, nextStarted()).findViewById(R.id.searchList);
		waitFor(() -> tagAuthors.getAdapter() != null && tagAuthors.getChildCount() == 1);
		assertEquals("孙医生", text(tagAuthors.getChildAt(0), R.id.name));
	}
}
