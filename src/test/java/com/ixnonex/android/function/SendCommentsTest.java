/*
 * Tests SendCommentsActivity, the comment composer: what it posts to the backend and which screen
 * it starts afterwards. openArticle seeds a signed-in doctor and another author's article once,
 * then reopens ArticleDetialActivity each time it is called. comments() reads the stored comments
 * back, newest at index 0, which the reply test confirms by finding the parent comment at index 1.
 * The "firstComment" extra on the composer's intent chooses where it goes after sending.
 * Screenshot comments are made by dragging over the shot overlay and then over the picture in the
 * composer.
 */
package com.ixnonex.android.function;

import static android.os.Looper.getMainLooper;
import static com.ixnonex.android.function.ArticleDetialTest.longPress;
import static com.ixnonex.android.function.HomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.adapter.DataCleanManager;
import com.ixnonex.android.util.SystemHelper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Writing a comment, a reply and a picture comment on an article. */
public class SendCommentsTest extends AppTestCase {
	/**
	 * Set by the first openArticle call: the signed-in doctor's id and the article's id (x). JUnit
	 * creates a new instance for each test method, so these start out null in every test.
	 */
	private String meId, x;

	/** An article by another doctor, opened the way the feeds open it (saved as "currentArticle"). */
	private ListView openArticle(int comments) throws Exception {
		// Only the first call in a test seeds data. Later calls just reopen the screen and ignore
		// their comments argument.
		if (meId == null) {
			JSONObject me = doctor("13600000001", "王医生");
			signIn(me);
			meId = me.getString("id");
			String authorId = doctor("13600000002", "张医生").getString("id");
			JSONObject a = post("insert", "title", "文章", "content", "正文", "doctor.id", authorId, "isSubmit", "1")
					.getJSONObject("data");
			x = a.getString("id");
			for (int i = 1; i <= comments; i++) {
				// The seeded comments are written by the article's author, not by the signed-in
				// doctor.
				post("addcomments", "articleId", x, "doctorId", authorId, "commentsContent", "评论" + i);
			}
			SystemHelper.saveString(app, "currentArticle", a.toString());
		}
		ArticleDetialActivity screen = open(ArticleDetialActivity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private JSONArray comments() throws Exception {
		// Reads the first page of up to 15 comments for the article.
		return post("selcommentsbyart", "articleId", x, "startIndex", "0", "pageSize", "15").getJSONArray("data");
	}


	/** Types the text in the composer the intent opens and presses send. */
	private SendCommentsActivity send(Intent intent, String text) {
		// The composer is returned so callers can inspect its views after sending.
		SendCommentsActivity composer = open(SendCommentsActivity.class, intent);
		((EditText) composer.findViewById(R.id.comments)).setText(text);
		composer.findViewById(R.id.send).performClick();
		return composer;
	}

	/**
	 * Sends a down, a move and an up event 50 ms apart, all sharing the down time t, to sweep a
	 * rectangle from the first point to the second.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void commentThenReplyShowOnTheArticle() throws Exception {
		ListView list = openArticle(0);
		// This tab on the article screen opens the composer for a new comment.
		list.getRootView().findViewById(R.id.main_tab_myExam).performClick();
		send(nextStarted(), "写得很好");
		// After posting, the composer starts ArticleDetialActivity again.
		assertEquals(ArticleDetialActivity.class.getName(), started().getComponent().getClassName());
		// The article is reopened so the new comment is loaded; list position 1 is where the first
		// comment appears.
		list = openArticle(0);
		assertEquals("写得很好", text(list, 1, R.id.comment));
		// The 回复 item in the long-press menu opens the composer in reply mode, which is why its
		// heading reads 回  复.
		longPress(list, 1, "回复");
		SendCommentsActivity composer = send(nextStarted(), "谢谢");
		assertEquals("回  复", ((TextView) composer.findViewById(R.id.textView1)).getText().toString());
		started();
		JSONObject reply = comments().getJSONObject(0);
		assertEquals("谢谢", reply.getString("commentsContent"));
		// The reply is the newest entry, at index 0. Its pId must equal the id of the comment it
		// answers, which is now at index 1.
		assertEquals(comments().getJSONObject(1).getString("id"), reply.getString("pId"));
		assertEquals(meId, reply.getJSONObject("reply").getString("id"));
	}

	@Test
	public void emptyTextIsRefusedAndPostsGoWhereFirstCommentSays() throws Exception {
		openArticle(0);
		// Text made only of spaces is refused: a toast is shown, no screen is started and nothing
		// is stored.
		send(new Intent(), "   ");
		assertEquals("您的输入有误，请重新输入", toast());
		assertNull(nextStarted());
		assertEquals(0, comments().length());
		// "true" sends the user on to FirstActivity and "aboutMe" to MyMessageActivity with the
		// doctor's id. Both comments are still stored, which gives the count of 2.
		send(new Intent().putExtra("firstComment", "true"), "首页来的评论");
		assertEquals(FirstActivity.class.getName(), started().getComponent().getClassName());
		send(new Intent().putExtra("firstComment", "aboutMe"), "我的页面来的评论");
		Intent mine = started();
		assertEquals(MyMessageActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(meId, mine.getStringExtra("doctorId"));
		assertEquals(2, comments().length());
	}

	@Test
	public void screenshotBecomesAPictureComment() throws Exception {
		ListView list = openArticle(1);
		// The 截图 menu item shows the shot overlay, which becomes visible once the main looper has
		// run for 100 ms.
		longPress(list, 1, "截图");
		View shot = list.getRootView().findViewById(R.id.shotView);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, shot.getVisibility());
		// Sweeping from (20,40) to (220,240) marks a 200 by 200 region; releasing the drag starts
		// the composer.
		drag(shot, 20, 40, 220, 240);
		SendCommentsActivity composer = open(SendCommentsActivity.class, nextStarted());
		// The clear view is visible only while the composer holds a picture.
		assertEquals(View.VISIBLE, composer.findViewById(R.id.clear).getVisibility());
		drag(((LinearLayout) composer.findViewById(R.id.linear)).getChildAt(0), 10, 10, 120, 90);
		((EditText) composer.findViewById(R.id.comments)).setText("看这里赌博");
		composer.findViewById(R.id.send).performClick();
		assertEquals(ArticleDetialActivity.class.getName(), started().getComponent().getClassName());
		String posted = comments().getJSONObject(0).getString("commentsContent");
		// The last two characters of the typed text come back as **. They are followed by <br/>
		// and an Img tag pointing at the upload path on the local test server.
		assertTrue(posted, posted.startsWith("看这里**<br/><Img src=\"http://127.0.0.1:" + server.port() + "/ixnonex/upload/"));
		// The picture path starts 9 characters after "/ixnonex/", the length of that marker, and
		// ends before the last quote. For example, `.../ixnonex/upload/p.png"` gives upload/p.png.
		String picture = posted.substring(posted.indexOf("/ixnonex/") + 9, posted.lastIndexOf('"'));
		assertTrue(request(picture, null).length > 0);
		// a reply from the unread comments list, with the picture still stored, answers its comment
		String pId = comments().getJSONObject(0).getString("id");
		// These extras reproduce how the unread comments list opens the composer to answer one
		// comment: pId names the comment and mark is "com".
		Intent unread = new Intent().putExtra("firstComment", "unreadComments").putExtra("doctorId", meId)
				.putExtra("replyId", meId).putExtra("articleId", x).putExtra("pId", pId).putExtra("mark", "com");
		send(unread, "回复截图");
		started();
		// The new reply points at the picture comment through pId.
		assertEquals(pId, comments().getJSONObject(0).getString("pId"));
		// once the cache is cleared the stored picture is gone: the reply is text only
		DataCleanManager.clearAllCache(app);
		composer = send(unread, "只有文字");
		assertEquals(View.GONE, composer.findViewById(R.id.clear).getVisibility());
		started();
		assertEquals("只有文字", comments().getJSONObject(0).getString("commentsContent"));
	}
}
