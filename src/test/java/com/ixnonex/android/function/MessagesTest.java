/*
 * Checks the message hub and the lists it opens, with each list loaded from the test server after
 * posts made as two doctors. The lists are pushed unread counts, unread comments, others' praises,
 * praised articles and system messages. Every test starts signed in as the first doctor with
 * MyReceiver's static counts cleared. Rows are read through row, which polls until the list holds
 * the expected number of rows and has laid them out.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.item.OtherPraise;
import com.ixnonex.android.item.Praise;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.SystemHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The messages hub and the lists it opens: unread comments, praises, system messages. */
public class MessagesTest extends AppTestCase {
	/**
	 * me is signed in and owns every article; other does the commenting, praising and forwarding.
	 */
	private JSONObject me, other;

	@Before
	public void doctors() throws Exception {
		me = doctor("13800000001", "张医生");
		other = doctor("13800000002", "李医生");
		signIn(me);
		// These counts are static on MyReceiver and would otherwise carry over from the previous
		// test.
		MyReceiver.commentNumber = MyReceiver.praiseNumber = MyReceiver.systemNumber = null;
	}

	private String article(String title) throws Exception {
		// Articles always belong to me, so what other does to them lands in my unread lists.
		return post("insert", "title", title, "content", title + "的正文", "doctor.id", me.getString("id"),
				"isSubmit", "1").getJSONObject("data").getString("id");
	}

	/** The row views of a list, header excluded, once the list holds n rows. */
	private View row(ListView list, int n, int i) throws Exception {
		// Rows are counted without headers and footers. The second condition waits for layout, so
		// the child at header count + i exists. The child index matches the adapter position only
		// while the list sits at its top.
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n
				&& list.getChildCount() > list.getHeaderViewsCount() + i);
		return list.getChildAt(list.getHeaderViewsCount() + i);
	}

	/** A row view reused for the first row, which has no pictures, no longer shows the pictures it had. */
	private static void assertPicturesCleared(ListView list, int... pictures) {
		// The view is bound normally first and each picture then gets the logo, so a null drawable
		// after the rebind means the adapter cleared it.
		View reused = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		for (int id : pictures) {
			((ImageView) reused.findViewById(id)).setImageResource(R.drawable.logo);
		}
		list.getAdapter().getView(list.getHeaderViewsCount(), reused, list);
		for (int id : pictures) {
			assertNull(((ImageView) reused.findViewById(id)).getDrawable());
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void pushedCountsShowAndEachOpensItsList() throws Exception {
		// The push carries a total of 11 and separate counts of 2, 3 and 1.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("cn.jpush.android.EXTRA",
						"{\"number\":\"11\",\"commentNumber\":\"2\",\"praiseNumber\":\"3\",\"systemNumber\":\"1\"}"));
		// Idling runs the receiver before the home screen reads the counts.
		shadowOf(Looper.getMainLooper()).idle();
		FirstActivity home = open(FirstActivity.class, new Intent());
		// The badge shows 6, the sum 2 + 3 + 1 of the three kinds, not the pushed total of 11.
		assertEquals("6", ((TextView) home.findViewById(R.id.news_number)).getText().toString());
		home.findViewById(R.id.message_btn).performClick();
		Intent messages = nextStarted();
		assertEquals(MessageActivity.class.getName(), messages.getComponent().getClassName());
		// The started intent is reused to open the screen, as the system would.
		MessageActivity screen = open(MessageActivity.class, messages);
		assertEquals("2", ((TextView) screen.findViewById(R.id.message_comment_number)).getText().toString());
		assertEquals("3", ((TextView) screen.findViewById(R.id.message_praise_number)).getText().toString());
		assertEquals("1", ((TextView) screen.findViewById(R.id.message_system_number)).getText().toString());
		int[] layouts = { R.id.message_comment_layout, R.id.message_praise_layout, R.id.message_praise_article_layout };
		Class<?>[] lists = { UnreadCommentsInformation.class, OtherPraise.class, Praise.class };
		// Each layout is clicked in turn and starts its own list: comments, others' praises,
		// praised articles.
		for (int i = 0; i < layouts.length; i++) {
			screen.findViewById(layouts[i]).performClick();
			assertEquals(lists[i].getName(), nextStarted().getComponent().getClassName());
		}
		// Opening the comment and praise lists reset their counts to "0".
		assertEquals("0", MyReceiver.commentNumber);
		assertEquals("0", MyReceiver.praiseNumber);
	}

	@Test
	public void unreadCommentIsAnsweredAndTheListComesBack() throws Exception {
		String articleId = article("高血压随访");
		// other comments on my article, which makes one unread comment for me.
		post("addcomments", "articleId", articleId, "doctorId", other.getString("id"), "commentsContent", "写得好",
				"commentsType", "0");
		open(MessageActivity.class, new Intent()).findViewById(R.id.message_comment_layout).performClick();
		UnreadCommentsInformation comments = open(UnreadCommentsInformation.class, nextStarted());
		View row = row((ListView) comments.findViewById(R.id.unread_list), 1, 0);
		assertEquals("已加载全部", footer((ListView) comments.findViewById(R.id.unread_list)));
		assertEquals("李医生", text(row, R.id.name));
		assertEquals("高血压随访", text(row, R.id.title));
		// The comment text fills in after the row itself appears, so it is polled.
		waitFor(() -> "写得好".equals(text(row, R.id.comments_content)));
		assertPicturesCleared((ListView) comments.findViewById(R.id.unread_list), R.id.head_portrait, R.id.myhead_portrait);
		// A stored screenshot path must not show up in the reply composer, as the hidden clear
		// button below shows.
		SystemHelper.setpath(app, File.createTempFile("shot", ".png").getAbsolutePath()); // an earlier screenshot
		row.findViewById(R.id.reply_layout).performClick();
		Intent reply = nextStarted();
		// The composer is told it answers an unread comment, and after sending it goes back to the
		// unread list.
		assertEquals("unreadComments", reply.getStringExtra("firstComment"));
		SendCommentsActivity send = open(SendCommentsActivity.class, reply);
		assertEquals(View.GONE, send.findViewById(R.id.clear).getVisibility());
		((EditText) send.findViewById(R.id.comments)).setText("谢谢");
		send.findViewById(R.id.send).performClick();
		assertEquals(UnreadCommentsInformation.class.getName(), started().getComponent().getClassName());
		// The reply is read from other's unread comments: the first one must be mine, on the same
		// article.
		JSONObject answer = post("selunreadcomments", "doctorId", other.getString("id"), "startIndex", "0",
				"pageSize", "10").getJSONArray("data").getJSONObject(0);
		assertEquals("谢谢", answer.getString("commentsContent"));
		assertEquals(me.getString("id"), answer.getJSONObject("doctor").getString("id"));
		assertEquals(articleId, answer.getJSONObject("article").getString("id"));
	}

	@Test
	public void othersPraisesShowWhoPraisedWhichArticle() throws Exception {
		String articleId = article("糖尿病饮食");
		// other praises my article, so it shows in OtherPraise with both names and pictures.
		post("changepraise", "type", "0", "articleId", articleId, "doctorId", other.getString("id"));
		OtherPraise screen = open(OtherPraise.class, new Intent());
		View row = row((ListView) screen.findViewById(R.id.unread_list), 1, 0);
		assertEquals("李医生", text(row, R.id.name));
		assertEquals("糖尿病饮食", text(row, R.id.title));
		assertPicturesCleared((ListView) screen.findViewById(R.id.unread_list), R.id.protiait, R.id.id_logo);
	}

	@Test
	public void praisedArticlesPageRefreshOpenAndBack() throws Exception {
		// Eleven praised articles are one more than a page of ten.
		for (int i = 0; i < 11; i++) {
			post("changepraise", "type", "0", "articleId", article("文章" + i), "doctorId", other.getString("id"));
		}
		Praise screen = open(Praise.class, new Intent());
		AutoListView list = (AutoListView) screen.findViewById(R.id.doctor_listView);
		row(list, 10, 0);
		// The footer is the last position; clicking it loads the eleventh row.
		list.performItemClick(null, list.getCount() - 1, 0); // the footer: load more
		row(list, 11, 0);
		// onRefresh is called directly, and the list drops back to the first page of ten.
		screen.onRefresh();
		View first = row(list, 10, 0); // a refresh shows the first page again
		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		assertEquals(ArticleDetialActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The first row is the last article posted, since the newest comes first.
		assertEquals("文章10", new JSONObject(SystemHelper.getCurrentArticle(app)).getString("title"));
		// Back from this list goes to MessageActivity and finishes the screen.
		screen.findViewById(R.id.return_btn).performClick();
		assertEquals(MessageActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void systemMessagesShowTimeAndText() throws Exception {
		String articleId = article("春季过敏");
		// Records other forwarding my article to me: doctorId takes my dtrUsername, and id takes
		// other's id.
		post("onsiteshare", "articleId", articleId, "doctorId", me.getString("dtrUsername"), "id",
				other.getString("id"));
		// The time is read back from the server so the expected text goes through the same
		// formatDate as the screen.
		long time = post("selsystemmessage", "doctorId", me.getString("id"), "startIndex", "0", "pageSize", "10")
				.getJSONArray("data").getJSONObject(0).getLong("messageTime");
		MessageActivity screen = open(MessageActivity.class, new Intent());
		screen.findViewById(R.id.message_system_layout).performClick();
		View row = row((ListView) screen.findViewById(R.id.message_system_list), 1, 0);
		assertEquals("已加载全部", footer((ListView) screen.findViewById(R.id.message_system_list)));
		assertEquals(SystemHelper.formatDate("" + time), text(row, R.id.message_time));
		// The message text is polled because it fills in after the row appears.
		waitFor(() -> text(row, R.id.system_message).equals("李医生向您转发了文章《春季过敏》"));
	}
}
