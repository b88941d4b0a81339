/*
 * Drives the home screen against the test server and reads its rows straight from the adapter.
 * seed signs in one doctor, makes them follow a second doctor and returns a third, unfollowed
 * doctor. article posts submitted articles through the server as any doctor. The tests then open
 * FirstActivity, poll with waitFor until the asynchronous loads settle, and read rows with row and
 * text. Adapter positions count the list header at 0 and the suggestion card at 1. meId and
 * authorId are set only by seed, so each test calls seed before anything that reads them.
 */
package com.ixnonex.android.function;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
	/**
	 * Ids of the signed-in doctor and of the doctor they follow; seed fills both, and the tests
	 * and their waitFor lambdas read them.
	 */
	private String meId, authorId;

	private String seed() throws Exception {
		JSONObject me = doctor("13900000001", "王医生");
		signIn(me);
		meId = me.getString("id");
		authorId = doctor("13900000002", "张医生").getString("id");
		post("changefollowers", "type", "0", "followeredId", authorId, "followerId", meId);
		// These are static fields that outlive a test, so both are put back before any screen is
		// opened.
		SystemConstant.onKeyDownFreash = 0;
		SystemConstant.CURRENT_ACTIVITY = "0"; // CollectMessage sets "1" for the rest of the run
		// The signed-in doctor never follows this third doctor, so their articles stay out of the
		// feed and they are left free to appear on the suggestion card.
		return doctor("13900000003", "赵医生").getString("id");
	}

	private String article(String doctorId, String title) throws Exception {
		// The default mark string holds two comma-separated marks, so rows built from these
		// articles have a second mark, unlike the single-mark articles posted later for the
		// recycling checks.
		return article(doctorId, title, "心脏,饮食");
	}

	private String article(String doctorId, String title, String mark) throws Exception {
		// Returns the id the server assigns, taken from data.id of its reply.
		return post("insert", "title", title, "content", title + "的正文", "doctor.id", doctorId, "isSubmit", "1",
				"mark", mark).getJSONObject("data").getString("id");
	}

	/** Binds the row at position into the view the row at from had, with a portrait in its image. */
	private static View recycled(ListView list, int from, int position, int portrait) {
		// A fresh view is bound for from first, then its portrait gets a 4x4 bitmap, so any image
		// still there after the rebind can only be stale.
		View view = row(list, from);
		((ImageView) view.findViewById(portrait)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// Passing the old view as convertView makes the adapter reuse it, as the list does while
		// scrolling.
		return list.getAdapter().getView(position, view, list);
	}


	static View row(ListView list, int position) {
		// A null convertView asks for a freshly bound row, independent of what the list has laid
		// out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Rows of the feed: the list's own header and the suggestion card come first, the footer last. */
	private static int rows(ListView list) {
		// An adapter count of 13, for example, means 10 feed rows. Until the first load sets an
		// adapter the result is 0, so waitFor conditions may call this early.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 3;
	}

	private void pullDown(ListView list) {
		// Every event shares the down time t, and each event time is an offset from it.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// After the down at y 10, twelve moves from y 60 to 610 in 50-pixel steps make a 600-pixel
		// drag, and the up at 610 ends it.
		for (int y = 60; y <= 610; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void homeFeedShowsFollowedDoctorsArticlesNewestFirst() throws Exception {
		// Eleven articles from the followed doctor are one more than a page of ten, and the
		// article by the unfollowed doctor must never show.
		String otherId = seed();
		for (int i = 1; i <= 11; i++) {
			article(authorId, "文章" + i);
		}
		article(otherId, "未关注的文章");
		post("insertunread", "doctorId", authorId);
		FirstActivity home = open(FirstActivity.class, new Intent());
		final ListView list = (ListView) home.findViewById(R.id.listView);
		final TextView badge = (TextView) home.findViewById(R.id.attention_number);
		// Ten rows is the first page, with newest first, so position 2, the first feed row, holds
		// the eleventh article.
		waitFor(() -> rows(list) == 10 && badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		assertEquals("文章11", text(list, 2, R.id.title));
		assertEquals("张医生", text(list, 2, R.id.name));
		// load more through the footer then 
		row(list, list.getAdapter().getCount() - 1).performClick();
		// The click on the last adapter position, the footer, asks for the next page, which adds
		// the single oldest article.
		waitFor(() -> rows(list) == 11);
		// Feed row k sits at position k + 1, so the eleventh row is at 12.
		assertEquals("文章1", text(list, 12, R.id.title));
		// a double tap on the home tab reloads from the first page and clears the badge here and on the server
		home.findViewById(R.id.firstpage_btn).performClick();
		// The two taps in a row form the double tap. The badge hides at once, while the server's
		// unread count and the reload are polled.
		home.findViewById(R.id.firstpage_btn).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		waitFor(() -> "0".equals(post("selallunread", "doctorId", meId).getString("data")));
		waitFor(() -> rows(list) == 10 && "文章11".equals(text(list, 2, R.id.title)));
		// then the suggested doctor: a tap on the card opens nothing; follow, then dismiss
		assertEquals("赵医生", ((TextView) home.findViewById(R.id.maybe_name)).getText().toString());
		// Position 1 is the suggestion card itself; a null from nextStarted means no screen was
		// started.
		list.performItemClick(row(list, 1), 1, 1);
		assertNull(nextStarted());
		home.findViewById(R.id.maybe_guanzhu).performClick();
		// Two follows now: the author from seed and the suggested doctor.
		waitFor(() -> post("selallfollowdoctor", "doctorId", meId).getJSONArray("data").length() == 2);
		home.findViewById(R.id.id_del_attention).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.maybe_layout).getVisibility());
		// A single mark here, so the recycled check below binds a one-mark article into a two-mark
		// row.
		article(authorId, "新文章", "心脏");
		pullDown(list);
		// The pull reloads the first page, which now starts with the new article.
		waitFor(() -> rows(list) == 10 && "新文章".equals(text(list, 2, R.id.title)));
		// a row recycled from an article with two marks shows neither its second mark nor its author's portrait
		View reused = recycled(list, 3, 2, R.id.protiait);
		assertEquals(View.GONE, reused.findViewById(R.id.signText_two).getVisibility());
		assertNull(((ImageView) reused.findViewById(R.id.protiait)).getDrawable());
		// a row opens the article
		String title = text(list, 3, R.id.title);
		// The title is read beforehand to match it against the article JSON that SystemHelper
		// stores for the detail screen.
		list.performItemClick(row(list, 3), 3, 3);
		assertEquals(ArticleDetialActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(title, new JSONObject(SystemHelper.getCurrentArticle(app)).getString("title"));
		// a next page that fails adds no rows
		server.stop();
		// With the server stopped, this footer click asks for a page that cannot load.
		row(list, list.getAdapter().getCount() - 1).performClick();
		// The wait ends on either outcome, rows changing or the footer showing its finished text,
		// so the assertion below decides rather than a timeout.
		waitFor(() -> rows(list) != 10 || "已加载全部".equals(footer(list)));
		assertEquals(10, rows(list));
	}

	@Test
	public void activityFeedShowsWhatFollowedDoctorsDid() throws Exception {
		// Events are made in the order praise, collect, follow, publish, comment; the activity
		// feed lists them newest first, which gives the order asserted below.
		String otherId = seed();
		String x = article(otherId, "别人的文章");
		post("changepraise", "type", "0", "articleId", x, "doctorId", authorId);
		post("changecollect", "type", "0", "articleId", x, "doctorId", authorId);
		// The followed doctor follows the signed-in doctor back, which yields a follow event whose
		// second portrait is the signed-in doctor.
		post("changefollowers", "type", "0", "followeredId", meId, "followerId", authorId);
		article(authorId, "张医生的文章", "心脏");
		post("addcomments", "articleId", x, "doctorId", authorId, "commentsContent", "写得好", "commentsType", "0");
		post("insertunread", "doctorId", authorId);
		FirstActivity home = open(FirstActivity.class, new Intent());
		home.findViewById(R.id.first_tab_dynamic).performClick();
		// Idling the main looper lets the tab switch commit the fragment, so its view and list
		// exist before the lookup.
		shadowOf(getMainLooper()).idle();
		final ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("dynamic").getView()
				.findViewById(R.id.listView);
		// Seven entries: five events between a header at 0 and the footer at 6.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		// Five events fit in one page, so the footer reports that everything is loaded.
		assertEquals("已加载全部", footer(list));
		String[] seen = new String[5];
		for (int i = 0; i < 5; i++) {
			seen[i] = text(list, i + 1, R.id.dynamic_detial);
		}
		assertArrayEquals(new String[] { "评论了1篇", "发表了1篇", "关注了1人", "收藏了1篇", "赞了1篇" }, seen);
		assertEquals("张医生:写得好", text(list, 1, R.id.dynamic_comments));
		// Row 4, a collect of the two-mark article, is rebound as row 2, a publish of a one-mark
		// article, so it must drop the second mark and the planted head image.
		View reused = recycled(list, 4, 2, R.id.dynamic_first_head);
		assertEquals(View.GONE, reused.findViewById(R.id.signText_two).getVisibility());
		assertNull(((ImageView) reused.findViewById(R.id.dynamic_first_head)).getDrawable());
		// Opening the activity feed clears the signed-in doctor's unread count on the server.
		waitFor(() -> "0".equals(post("selallunread", "doctorId", meId).getString("data")));
		// a follow row opens nothing; an article row fetches the article and opens it
		list.performItemClick(row(list, 3), 3, 3);
		// The article row is the comment on the other doctor's article, so that article is what
		// gets stored and opened.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(ArticleDetialActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(SystemHelper.getCurrentArticle(app).contains("别人的文章"));
		// portraits: another doctor's page, one's own page
		row(list, 1).findViewById(R.id.dynamic_first_head).performClick();
		// Row 1's first head is the commenting doctor, so their page opens with their id.
		Intent page = nextStarted();
		assertEquals(DoctorDetialActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(authorId, page.getStringExtra("doctorId"));
		// Row 3 is the follow of the signed-in doctor, whose second head opens the own-profile
		// screen instead.
		row(list, 3).findViewById(R.id.dynamic_second_head).performClick();
		assertEquals(MyMessageActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rowActionsPraiseCollectCommentAndShare() throws Exception {
		seed();
		String x = article(authorId, "可点赞的文章");
		FirstActivity home = open(FirstActivity.class, new Intent());
		ListView list = (ListView) home.findViewById(R.id.listView);
		// One article gives exactly one feed row, at position 2.
		waitFor(() -> rows(list) == 1);
		View row = row(list, 2);
		// Both clicks go to the same bound view. The praise count updates in place, while the
		// collect is checked on the server.
		row.findViewById(R.id.praise).performClick();
		row.findViewById(R.id.collect_layout).performClick();
		assertEquals("1", ((TextView) row.findViewById(R.id.praiseText)).getText().toString());
		waitFor(() -> post("selarticle", "id", x).getJSONArray("data").getJSONObject(0).getJSONArray("collectList")
				.length() == 1);
		// the state comes back from the server on the next load
		home = open(FirstActivity.class, new Intent());
		// A new screen rebuilds the row from the server's reply, so the count, the isPraise flag
		// and the collect label show the saved state.
		ListView again = (ListView) home.findViewById(R.id.listView);
		waitFor(() -> rows(again) == 1);
		row = row(again, 2);
		assertEquals("1", ((TextView) row.findViewById(R.id.praiseText)).getText().toString());
		assertEquals("true", ((TextView) row.findViewById(R.id.isPraise)).getText().toString());
		assertEquals("取消", ((TextView) row.findViewById(R.id.collect_text)).getText().toString());
		// Praising an already praised row removes the praise: the text falls back to the bare
		// label and the server's praiseList empties.
		row.findViewById(R.id.praise).performClick();
		assertEquals("赞", ((TextView) row.findViewById(R.id.praiseText)).getText().toString());
		waitFor(() -> post("selarticle", "id", x).getJSONArray("data").getJSONObject(0).getJSONArray("praiseList")
				.length() == 0);
		// comment opens the composer for this article; share's own entry opens the forward screen
		row.findViewById(R.id.comments).performClick();
		// The composer gets its article through the currentArticleId setting, not through the
		// intent.
		Intent compose = nextStarted();
		assertEquals(SendCommentsActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals("true", compose.getStringExtra("firstComment"));
		assertEquals(x, SystemHelper.getString(app, "currentArticleId"));
		row.findViewById(R.id.share).performClick();
		// Item 0 of the share dialog is the in-app forward, and the article id travels in the
		// intent.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent forward = nextStarted();
		assertEquals(MyAttentionDoctor.class.getName(), forward.getComponent().getClassName());
		assertEquals(x, forward.getStringExtra("articleId"));
	}

	@Test
	public void forwardAnArticleToFollowedDoctors() throws Exception {
		seed();
		String x = article(authorId, "转发的文章");
		// A one-element array lets the closing lambda read the id that the loop assigned last.
		String[] last = new String[1];
		// With the author from seed, these ten make eleven followed doctors, one more than a page;
		// i from 10 to 19 keeps each phone number eleven digits long.
		for (int i = 10; i < 20; i++) {
			last[0] = doctor("139000000" + i, "医生" + i).getString("id");
			post("changefollowers", "type", "0", "followeredId", last[0], "followerId", meId);
		}
		MyAttentionDoctor screen = open(MyAttentionDoctor.class,
				new Intent().putExtra("articleId", x).putExtra("id", authorId));
		ListView list = (ListView) screen.findViewById(R.id.suggest_list);
		// Eleven entries: ten doctors, then the footer at position 10. The most recent follow
		// comes first.
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("医生19", text(list, 0, R.id.name));
		// a refused next page is asked for again from the same place
		backend("127.0.0.1:" + server.port() + "/x");
		// The backend points at a path the server refuses, so this footer click fails with the
		// toast checked below.
		row(list, 10).performClick();
		assertEquals("接口不存在", toast());
		backend("127.0.0.1:" + server.port());
		// With the backend restored, the same footer click must fetch the page that failed, so the
		// author, followed first, fills position 10.
		row(list, 10).performClick();
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("张医生", text(list, 10, R.id.name));
		View row = row(list, 0);
		row.findViewById(R.id.donate_btn).performClick();
		// A second tap leaves the row forwarded rather than undoing it.
		row.findViewById(R.id.donate_btn).performClick();
		assertEquals("已转发", ((TextView) row.findViewById(R.id.btnButton)).getText().toString());
		// a row view reused for the forwarded doctor shows its state, and no other doctor's picture
		View reused = row(list, 1);
		((ImageView) reused.findViewById(R.id.protiait)).setImageResource(R.drawable.logo);
		// A view bound to row 1 and given the logo image is rebound to row 0.
		list.getAdapter().getView(0, reused, list);
		assertEquals("已转发", ((TextView) reused.findViewById(R.id.btnButton)).getText().toString());
		assertNull(((ImageView) reused.findViewById(R.id.protiait)).getDrawable());
		// Row 0 is the last doctor created, so the forward reaches them as a system message that
		// names the article.
		waitFor(() -> post("selsystemmessage", "doctorId", last[0]).getJSONArray("data").length() == 1);
		assertTrue(post("selsystemmessage", "doctorId", last[0]).getString("data").contains("转发的文章"));
	}
}
