/*
 * Drives the discover screen against seeded doctors and articles. openAs signs in and waits for
 * the header views and tag cloud, search types into the box and triggers a search, tapTag clicks a
 * tag by its text, and pullUp drags the list to load the next page. Rows are counted without the
 * list's headers and footers, and results are checked both on screen and through the stub server's
 * records. One test covers the other search screen, SearchArticle, which has its own search
 * button. The push badge counters are static on MyReceiver and are cleared before each test so
 * counts do not carry over.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshListView;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.FlowLayout;
import com.ixnonex.android.util.SystemHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The discover screen (SearchArticleActivity): banner, hot tags, today's doctor, badges, article search and its rows. */
public class DiscoverTest extends AppTestCase {
	/**
	 * Set by openAs; the helpers below act on whichever screen was opened last.
	 */
	private SearchArticleActivity screen;
	private ListView list;

	@Before
	public void noPushCounters() {
		// These static counters outlive a test, so each test starts with none set.
		MyReceiver.commentNumber = MyReceiver.praiseNumber = MyReceiver.systemNumber = null;
	}

	private String article(String author, String title, String mark) throws Exception {
		// Every article is submitted with the same body; only author, title and mark vary.
		return post("insert", "title", title, "content", "多喝水", "doctor.id", author, "mark", mark, "isSubmit", "1")
				.getJSONObject("data").getString("id");
	}

	/** Opens the screen signed in as me and waits for the tags and today's doctor (headers: 1 with nobody to recommend). */
	private void openAs(JSONObject me, int headers) throws Exception {
		signIn(me);
		screen = open(SearchArticleActivity.class, null);
		// The pull-to-refresh widget wraps the actual ListView, which holds the headers and rows.
		list = ((PullToRefreshListView) screen.findViewById(R.id.messageList)).getRefreshableView();
		FlowLayout tags = screen.findViewById(R.id.id_flowlayout);
		// Waiting on both means later steps find the tags and the recommendation header already in
		// place.
		waitFor(() -> list.getHeaderViewsCount() == headers && tags.getChildCount() > 0);
	}

	private int rows() {
		// With 2 headers and 1 footer, a count of 13 means 10 result rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private void search(String text) {
		((EditText) screen.findViewById(R.id.search_edit)).setText(text);
		// The search is triggered through the view with id delete.
		screen.findViewById(R.id.delete).performClick();
	}

	static void tapTag(SearchArticleActivity screen, String tag) {
		FlowLayout tags = screen.findViewById(R.id.id_flowlayout);
		for (int i = 0; i < tags.getChildCount(); i++) {
			// Matches the exact text and clicks every match; nothing is clicked when no tag has
			// that text.
			if (tag.equals(((TextView) tags.getChildAt(i)).getText().toString())) {
				tags.getChildAt(i).performClick();
			}
		}
	}

	private String text(int id) {
		// Looks up from the content root, so any view on the screen can be read.
		return text(screen.findViewById(android.R.id.content), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private JSONObject stored(String articleId) throws Exception {
		return post("selarticle", "id", articleId).getJSONArray("data").getJSONObject(0);
	}

	/** Drags the list up, as a finger does, until it has scrolled to the end and been pulled past it. */
	private void pullUp() {
		pullUp(screen.findViewById(R.id.messageList));
	}

	private static void pullUp(PullToRefreshListView view) {
		// Each gesture starts 5 px above the bottom edge and drags up 300 px in six 50 px steps,
		// spread over 2.1 s of event time.
		float x = view.getWidth() / 2f, y = view.getHeight() - 5;
		// Up to 40 gestures, stopping as soon as one starts a refresh, so a long list is scrolled
		// to its end before the pull registers.
		for (int drag = 0; drag < 40 && !view.isRefreshing(); drag++) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 6; i++) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 300, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x, y - 300, 0));
		}
	}

	@Test
	public void discoverShowsBannerTagsTodaysDoctorAndBadges() throws Exception {
		JSONObject me = doctor("13800000801", "王医生");
		String author = doctor("13800000802", "李医生").getString("id");
		String other = doctor("13800000803", "张医生").getString("id");
		// Following the author, an unread entry for the author and an on-site share of the article
		// give the two badges the count of 1 awaited below.
		post("changefollowers", "followeredId", author, "followerId", me.getString("id"), "type", "0");
		String article = article(author, "感冒的预防", "感冒,发烧");
		post("insertunread", "doctorId", author);
		post("onsiteshare", "articleId", article, "doctorId", "13800000801", "id", author);
		openAs(me, 2);
		TextView home = screen.findViewById(R.id.attention_number);
		TextView news = screen.findViewById(R.id.news_number);
		waitFor(() -> "1".equals(home.getText().toString()) && "1".equals(news.getText().toString()));
		ViewFlipper banner = screen.findViewById(R.id.flipper);
		assertEquals(4, banner.getChildCount());
		assertTrue(banner.isFlipping());
		FlowLayout tags = screen.findViewById(R.id.id_flowlayout);
		// The mark's comma splits it into these two tags, in order.
		assertEquals("感冒", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("发烧", ((TextView) tags.getChildAt(1)).getText().toString());
		assertEquals("张医生", text(R.id.maybe_name));
		assertEquals("协和医院", text(R.id.maybe_hospital));
		Button follow = screen.findViewById(R.id.maybe_guanzhu);
		// The button relabels at once, but the follow reaches the server later, so the server is
		// polled.
		follow.performClick();
		assertEquals("已关注", follow.getText().toString());
		waitFor(() -> post("selallfollowdoctor", "doctorId", me.getString("id")).getJSONArray("data").toString()
				.contains("\"id\":" + other));
	}

	@Test
	public void searchByKeywordOrTagPagesOnPullKeepsTheTagAndOpensTheArticle() throws Exception {
		JSONObject me = doctor("13800000811", "王医生");
		String author = doctor("13800000812", "李医生").getString("id");
		article(author, "骨折护理", "骨科");
		// 11 articles match, one more than the first page shows, so the search lists 10 and a pull
		// brings the 11th.
		for (int i = 1; i <= 11; i++) {
			article(author, "感冒第" + i + "讲", "呼吸");
		}
		openAs(me, 2);
		search("感冒");
		waitFor(() -> rows() == 10);
		// The searched keyword is now kept among the top tags.
		assertTrue(post("seltopten").getJSONArray("data").toString().contains("感冒"));
		// a pull whose request fails ends, and the next pull asks for the same page again
		PullToRefreshListView view = screen.findViewById(R.id.messageList);
		// Port 1 on the loopback makes the pull's request fail, so the refresh must end on its
		// own.
		backend("127.0.0.1:1");
		pullUp();
		waitFor(() -> !view.isRefreshing());
		backend("127.0.0.1:" + server.port());
		pullUp();
		// Exactly 11 rows shows the second page arrived once, after the failed attempt.
		waitFor(() -> rows() == 11);
		// a tag's next page continues the tag's search, whatever the box holds
		screen.findViewById(R.id.iv_deail).performClick();
		tapTag(screen, "呼吸");
		waitFor(() -> rows() == 10);
		pullUp();
		waitFor(() -> rows() == 11);
		// The position counts the headers, so this is the first result row; results come newest
		// first, so it holds the 11th article.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals(ArticleDetialActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("感冒第11讲", new JSONObject(SystemHelper.getCurrentArticle(app)).getString("title"));
	}

	@Test
	public void searchRulesEmptyBoxRepeatedKeywordFilteredInputAndTags() throws Exception {
		JSONObject me = doctor("13800000821", "王医生");
		String author = doctor("13800000822", "李医生").getString("id");
		article(author, "骨折护理", "骨科");
		article(author, "感冒须知", "呼吸");
		openAs(me, 2);
		// the code sends an empty box as condition "", which lists every article
		search("");
		// Both seeded articles come back.
		waitFor(() -> rows() == 2);
		// a keyword already kept as a tag is counted up, so it moves ahead of 骨科 and 呼吸
		search("感冒");
		waitFor(() -> rows() == 1);
		search("感冒");
		// The repeated keyword now heads the server's top tags.
		waitFor(() -> rows() == 1 && "感冒".equals(post("seltopten").getJSONArray("data").optString(0)));
		// spaces and special characters are stripped with a toast
		EditText box = screen.findViewById(R.id.search_edit);
		// The box filters text as it is set, removing the space and the exclamation mark at once
		// and showing a toast.
		box.setText("骨 科!");
		assertEquals("骨科", box.getText().toString());
		assertEquals("输入有误，请重新输入", toast());
		// the cross clears the box; a tapped tag searches the articles carrying it
		screen.findViewById(R.id.iv_deail).performClick();
		assertEquals("", box.getText().toString());
		tapTag(screen, "骨科");
		// The child-count check waits until the result row is laid out below the headers.
		waitFor(() -> rows() == 1 && list.getChildCount() > 2 && "骨折护理".equals(((TextView) list.getChildAt(
				list.getHeaderViewsCount()).findViewById(R.id.title)).getText().toString()));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals("骨折护理", new JSONObject(SystemHelper.getCurrentArticle(app)).getString("title"));
	}

	@Test
	public void olderSearchScreenShowsResultsPagesItsOwnQueryAndEndsAFailedRequest() throws Exception {
		JSONObject me = doctor("13800000861", "王医生");
		String author = doctor("13800000862", "李医生").getString("id");
		post("changepraise", "type", "0", "articleId", article(author, "骨折护理", "骨科"), "doctorId", me.getString("id"));
		for (int i = 1; i <= 11; i++) {
			article(author, "感冒第" + i + "讲", "呼吸");
		}
		signIn(me);
		open(FirstActivity.class, new Intent()); // the tab it is reached from
		SearchArticle old = open(SearchArticle.class, null);
		PullToRefreshListView view = old.findViewById(R.id.messageList);
		list = view.getRefreshableView();
		FlowLayout tags = old.findViewById(R.id.id_flowlayout);
		waitFor(() -> tags.getChildCount() > 0);
		// a keyword search shows its rows, praised by me when I praised them
		EditText box = old.findViewById(R.id.search_edit);
		box.setText("骨折");
		old.findViewById(R.id.search_btn).performClick();
		waitFor(() -> rows() == 1 && list.getChildCount() > 2);
		// Child 2, after the list's two leading views, is the first result row.
		assertEquals("true", text(list.getChildAt(2), R.id.isPraise));
		// a tag's next page continues the tag, whatever the box holds, and a failed pull asks again
		box.setText("");
		for (int i = 0; i < tags.getChildCount(); i++) {
			if ("呼吸".equals(((TextView) tags.getChildAt(i)).getText().toString())) {
				tags.getChildAt(i).performClick();
			}
		}
		waitFor(() -> rows() == 10);
		// The box now holds a keyword, but the pull must continue the tag search.
		box.setText("骨折");
		backend("127.0.0.1:1");
		pullUp(view);
		waitFor(() -> !view.isRefreshing());
		backend("127.0.0.1:" + server.port());
		pullUp(view);
		waitFor(() -> rows() == 11 && list.getChildCount() > 0);
		// a search whose request fails ends with its message
		backend("127.0.0.1:1");
		// With the backend unreachable, the search ends with an error toast instead of results.
		old.findViewById(R.id.search_btn).performClick();
		assertTrue(ShadowToast.showedToast("Error无记录...."));
	}

	@Test
	public void withNobodyToRecommendRowsOpenTheirOwnArticleAndTheBadgeSumsPushCounters() throws Exception {
		JSONObject me = doctor("13800000831", "王医生");
		String author = doctor("13800000832", "李医生").getString("id");
		// Following the author leaves nobody else to recommend, so only 1 header is expected.
		post("changefollowers", "followeredId", author, "followerId", me.getString("id"), "type", "0");
		article(author, "感冒须知", "呼吸");
		// Set before opening: the news badge shows their sum, 2 + 1 = 3, while systemNumber stays
		// null.
		MyReceiver.commentNumber = "2";
		MyReceiver.praiseNumber = "1";
		openAs(me, 1);
		assertEquals("3", text(R.id.news_number));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.news_number).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.attention_number).getVisibility());
		search("感冒");
		waitFor(() -> rows() == 1);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals("感冒须知", new JSONObject(SystemHelper.getCurrentArticle(app)).getString("title"));
	}

	@Test
	public void resultRowsSharePraiseCollectCommentAndOpenTheAuthor() throws Exception {
		JSONObject me = doctor("13800000841", "王医生");
		String author = doctor("13800000842", "李医生").getString("id");
		String article = article(author, "感冒须知", "呼吸");
		openAs(me, 2);
		search("感冒");
		waitFor(() -> rows() == 1 && list.getChildCount() > 2);
		View row = list.getChildAt(list.getHeaderViewsCount());
		// Each tap updates the row at once, and the server is polled until it agrees.
		row.findViewById(R.id.praise).performClick();
		assertEquals("1", ((TextView) row.findViewById(R.id.praiseText)).getText().toString());
		waitFor(() -> stored(article).getJSONArray("praiseList").length() == 1);
		row.findViewById(R.id.collect_layout).performClick();
		assertEquals("取消", ((TextView) row.findViewById(R.id.collect_text)).getText().toString());
		waitFor(() -> stored(article).getJSONArray("collectList").length() == 1);
		row.findViewById(R.id.comments).performClick();
		assertEquals(SendCommentsActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Tapping comments stores the article id as the current one before the comment screen
		// starts.
		assertEquals(article, SystemHelper.getString(app, "currentArticleId"));
		row.findViewById(R.id.protiait).performClick();
		Intent page = nextStarted();
		assertEquals(DoctorDetialActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(author, page.getStringExtra("doctorId"));
		row.findViewById(R.id.share).performClick();
		// Share opens a list dialog whose first entry starts MyAttentionDoctor carrying the
		// article id.
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sheet.isShowing());
		sheet.getListView().performItemClick(null, 0, 0);
		Intent forward = nextStarted();
		assertEquals(MyAttentionDoctor.class.getName(), forward.getComponent().getClassName());
		assertEquals(article, forward.getStringExtra("articleId"));
	}
}
