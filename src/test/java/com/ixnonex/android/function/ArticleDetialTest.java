/*
 * Seeds an article written by one doctor, with comments and one praise from a second, while a
 * third doctor is signed in. It then drives the article screen and checks its rows against the
 * server's records. The list holds the article row, one row per shown comment, and a last row for
 * loading more. longPress is shared with other tests to open a row's context menu and pick an
 * entry by its text.
 */
package com.ixnonex.android.function;

import static android.os.Looper.getMainLooper;
import static com.ixnonex.android.function.HomeFeedTest.row;
import static com.ixnonex.android.function.HomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading an article: its page, author, tags, counts, comments, praise, collect and comment menu. */
public class ArticleDetialTest extends AppTestCase {
	/**
	 * Set by article: the signed-in doctor's id, the author's id and the article id.
	 */
	private String meId, authorId, x;

	/**
	 * The phone numbers are fixed, so this runs at most once per test.
	 */
	private JSONObject article(int comments) throws Exception {
		JSONObject me = doctor("13700000001", "王医生");
		signIn(me);
		meId = me.getString("id");
		authorId = doctor("13700000002", "张医生").getString("id");
		String readerId = doctor("13700000003", "赵医生").getString("id");
		// The mark mixes a comma and a full-width semicolon, and the first test expects three tags
		// from it.
		JSONObject a = post("insert", "title", "高血压的饮食", "content", "少盐多菜", "doctor.id", authorId, "isSubmit", "1",
				"mark", "心脏,高血压；饮食", "dataFrom", "协和").getJSONObject("data");
		x = a.getString("id");
		for (int i = 1; i <= comments; i++) {
			post("addcomments", "articleId", x, "doctorId", readerId, "commentsContent", "评论" + i, "commentsType", "0");
		}
		// One praise from the reader, so the praise count starts at 1.
		post("changepraise", "type", "0", "articleId", x, "doctorId", readerId);
		return a;
	}

	private JSONObject stored() throws Exception {
		return post("selarticle", "id", x).getJSONArray("data").getJSONObject(0);
	}

	/** Long-presses a row and picks an entry of the menu that comes up; false when none comes up. */
	static boolean longPress(ListView list, int position, String entry) {
		// Idling around setSelection lets the list lay out the chosen row so that getChildAt can
		// find it.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		list.setSelection(position);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child indexes count from the first visible row, not from the adapter's start.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		Dialog before = ShadowAlertDialog.getLatestDialog();
		list.showContextMenuForChild(child);
		// An unchanged latest dialog means no menu was shown for that row.
		if (ShadowAlertDialog.getLatestDialog() == before) {
			return false;
		}
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Every item whose text matches is clicked. When the entry is missing from the menu
		// nothing is clicked, but the result is still true.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		return true;
	}

	@Test
	public void readAnArticleOpenedByItsId() throws Exception {
		article(16);
		ArticleDetialActivity screen = open(ArticleDetialActivity.class, new Intent().putExtra("articleId", x));
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// 17 rows: the article row, the 15 newest comments and the show-more row at position 16.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 17);
		assertEquals("张医生", text(list, 0, R.id.name));
		assertEquals("高血压的饮食", text(list, 0, R.id.title));
		assertEquals("心脏", text(list, 0, R.id.signText));
		assertEquals("高血压 饮食", text(list, 0, R.id.signText_two));
		assertEquals("(16条)", text(list, 0, R.id.chat));
		assertEquals("1", text(list, 0, R.id.donate));
		assertEquals("评论16", text(list, 1, R.id.comment));
		// the body is the page the server serves for this article
		String page = shadowOf((WebView) row(list, 0).findViewById(R.id.content)).getLastLoadedUrl();
		assertTrue(page.endsWith("/ixnonex/article/articleView.html?id=" + x));
		// Keeps the part of the page URL after /ixnonex/ (9 characters) and fetches it from the
		// stub directly to check it holds the article's body text.
		assertTrue(new String(request(page.substring(page.indexOf("/ixnonex/") + 9), null), "UTF-8").contains("少盐多菜"));
		// Opening the screen counted one view on the server.
		assertEquals(1, stored().getInt("browseCount"));
		// show more, praise, collect
		row(list, 16).findViewById(R.id.showMore).performClick();
		// The remaining comment loads, making 18 rows, and the last row now says everything is
		// loaded.
		assertEquals(18, list.getAdapter().getCount());
		assertEquals("已全部加载", text(list, 17, R.id.showMore));
		assertFalse(longPress(list, 17, "复制")); // the footer is no comment
		// The bottom tab praises the article, taking the count to 2, and the row's love button
		// collects it and relabels itself. The server is then polled until both are recorded.
		screen.findViewById(R.id.main_tab_message).performClick();
		row(list, 0).findViewById(R.id.id_love).performClick();
		assertEquals("2", text(list, 0, R.id.donate));
		assertEquals("取消", text(list, 0, R.id.text_love));
		waitFor(() -> stored().getJSONArray("praiseList").length() == 2 && stored().getJSONArray("collectList").length() == 1);
		// the author's portrait opens the author's page
		row(list, 0).findViewById(R.id.protiait).performClick();
		Intent author = nextStarted();
		assertEquals(DoctorDetialActivity.class.getName(), author.getComponent().getClassName());
		assertEquals(authorId, author.getStringExtra("doctorId"));
		// long-press a comment: copy, reply
		longPress(list, 2, "复制");
		assertEquals("评论15", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		longPress(list, 2, "回复");
		Intent reply = nextStarted();
		assertEquals(SendCommentsActivity.class.getName(), reply.getComponent().getClassName());
		// A reply carries the comment being answered as JSON, and its id as pId.
		assertEquals(new JSONObject(reply.getStringExtra("reply")).getString("id"), reply.getStringExtra("pId"));
		// reopened from the copy kept before the collect, the server's state counts: a tap removes it
		ListView again = (ListView) open(ArticleDetialActivity.class, new Intent()).findViewById(R.id.listView);
		assertEquals("取消", text(again, 0, R.id.text_love));
		row(again, 0).findViewById(R.id.id_love).performClick();
		// Polls until the server no longer lists the collect.
		waitFor(() -> stored().getJSONArray("collectList").length() == 0);
	}

	@Test
	public void praiseAndCommentWaitForTheArticle() throws Exception {
		article(0);
		// With the server stopped the article never loads. Praise and comment taps must then
		// neither start a screen nor close this one.
		server.stop();
		ArticleDetialActivity screen = open(ArticleDetialActivity.class, new Intent().putExtra("articleId", x));
		waitFor(() -> "请求服务失败,请检查网络".equals(toast()));
		screen.findViewById(R.id.main_tab_message).performClick();
		screen.findViewById(R.id.main_tab_myExam).performClick();
		assertNull(nextStarted());
		assertFalse(screen.isFinishing());
	}
}
