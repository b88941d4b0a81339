/*
 * Drives the doctor page end to end against the stub server. Each test seeds doctors, articles,
 * praises, collections and follows through post calls, signs in, and opens DoctorDetialActivity or
 * MyMessageActivity. It then reads the header views and the fragment tabs found by tag ("article",
 * "praise", "collect", "introduction") through the static helpers at the end of the class. List
 * loads are asynchronous, so checks on list content go through waitFor. An activity the page
 * starts is only inspected with nextStarted and opened by hand when the test needs it. Every
 * helper finds a tab's doctor_listView, and row and count correct for the list's header views.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.im.ChatActivity;
import com.ixnonex.android.item.Drafts;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** A doctor's page (another's and one's own): header, follow, chat, intro and the article tabs. */
public class DoctorPageTest extends AppTestCase {
	@Test
	public void anotherDoctorsPageShowsHeaderFollowsChatsIntroAndTabs() throws Exception {
		// me is the signed-in viewer, other owns the page under test, and third is only opened
		// after the server is stopped.
		JSONObject me = doctor("13900000001", "张医生");
		String other = doctor("13900000002", "王医生").getString("id");
		String third = doctor("13900000003", "李医生").getString("id");
		// The birth year 1980 set here is what the age check on the introduction tab subtracts
		// from the current year.
		post("update_doctorinfo", "id", other, "dtrIntro", "擅长心内科", "dtrAge", "1980-01-01");
		signIn(me);
		// The older article is inserted first, so it sorts second by time. The two praises below
		// then put it first once the hot order is chosen.
		String older = post("insert", "title", "旧文章", "content", "正文", "doctor.id", other, "isSubmit", "1", "mark", "心内科")
				.getJSONObject("data").getString("id");
		// Three comma-separated marks. The first row's signText_two shows the last two joined by a
		// space ("心内科 指南").
		post("insert", "title", "新文章", "content", "正文", "doctor.id", other, "isSubmit", "1", "mark", "高血压,心内科,指南");
		post("changepraise", "type", "0", "articleId", older, "doctorId", me.getString("id"));
		post("changepraise", "type", "0", "articleId", older, "doctorId", other);

		FragmentActivity page = open(DoctorDetialActivity.class, new Intent().putExtra("doctorId", other));
		// Name and intro arrive with the same asynchronous load, so both are awaited before any
		// header value is read.
		waitFor(() -> "王医生".equals(text(page, null, R.id.name_tm)) && "擅长心内科".equals(text(page, null, R.id.introduction)));
		// The fan count changes on screen right after the click with no wait, while the server's
		// hasFollower is awaited separately because the follow request is asynchronous.
		assertEquals("0", text(page, null, R.id.fans));
		page.findViewById(R.id.followers_btn).performClick();
		assertEquals("1", text(page, null, R.id.fans));
		assertEquals("已关注", text(page, null, R.id.follower));
		waitFor(() -> "true".equals(post("seldoctordetial", "doctorId", other, "currentId", me.getString("id"))
				.getJSONObject("data").getString("hasFollower")));

		// The chat is started with the doctor's phone number as targetID, not with the doctor's
		// id.
		page.findViewById(R.id.letter_btn).performClick();
		Intent chat = nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13900000002", chat.getStringExtra("targetID"));

		waitFor(() -> titles(page, "article").size() == 2);
		assertEquals(List.of("新文章", "旧文章"), titles(page, "article"));
		// a row view reused for an article with one tag, by a doctor without a portrait, keeps
		// neither the last article's other tags nor its portrait
		ListView articles = (ListView) tab(page, "article").findViewById(R.id.doctor_listView);
		// A fresh row for data position 0 (新文章), whose three marks fill signText_two and whose
		// portrait is then forced so the rebind below must clear it.
		View reused = row(page, "article", 0);
		assertEquals("心内科 指南", ((TextView) reused.findViewById(R.id.signText_two)).getText().toString());
		((ImageView) reused.findViewById(R.id.protiait)).setImageResource(R.drawable.logo);
		// Rebinding the same view to data position 1 (旧文章: one mark, no portrait) needs the header
		// count added, because adapter positions include the header rows.
		articles.getAdapter().getView(1 + articles.getHeaderViewsCount(), reused, articles);
		assertEquals("心内科", ((TextView) reused.findViewById(R.id.signText)).getText().toString());
		assertEquals("", ((TextView) reused.findViewById(R.id.signText_two)).getText().toString());
		assertNull(((ImageView) reused.findViewById(R.id.protiait)).getDrawable());
		// In hot order the older article, with two praises, moves ahead of the newer one.
		tab(page, "article").findViewById(R.id.hotArticle).performClick();
		waitFor(() -> List.of("旧文章", "新文章").equals(titles(page, "article")));

		page.findViewById(R.id.tab_praise).performClick();
		// Only 旧文章 was praised at all, so it alone appears and the footer at once reports
		// everything loaded.
		waitFor(() -> List.of("旧文章").equals(titles(page, "praise")));
		assertEquals("已加载全部", footer((ListView) tab(page, "praise").findViewById(R.id.doctor_listView)));
		page.findViewById(R.id.tab_introduction).performClick();
		// The hospital and department are never set by this test, yet the introduction tab is
		// expected to show them once loaded.
		waitFor(() -> "协和医院".equals(text(page, "introduction", R.id.szyyMessage)));
		assertEquals("内科", text(page, "introduction", R.id.ssksMessage));
		// Age is the whole-year difference between the current year and the birth year, so month
		// and day play no part.
		assertEquals("" + (java.time.Year.now().getValue() - 1980), text(page, "introduction", R.id.nlMessage));

		// a page whose doctor could not be loaded chats with no one, not with the doctor seen before
		server.stop();
		// With the server stopped, the third doctor never loads, and the letter button must start
		// nothing rather than reuse the doctor shown on the earlier page.
		FragmentActivity next = open(DoctorDetialActivity.class, new Intent().putExtra("doctorId", third));
		next.findViewById(R.id.letter_btn).performClick();
		assertNull(nextStarted());
	}

	@Test
	public void ownPageOpensFromTheBottomBarWithCollectionsDraftsDeleteAddAndSettings() throws Exception {
		JSONObject me = doctor("13900000011", "张医生");
		String other = doctor("13900000012", "王医生").getString("id");
		signIn(me);
		// Two own articles, with old inserted first, so by time it is row 1 and 我的文章 is row 0.
		String old = article(me.getString("id"), "旧文章");
		article(me.getString("id"), "我的文章");
		String good = article(other, "好文章");
		post("changecollect", "type", "0", "articleId", good, "doctorId", me.getString("id"));
		// Neither collected article has a mark. The rewrite further down strips the field from the
		// first one in the list response.
		post("changecollect", "type", "0", "articleId", article(other, "缺标签"), "doctorId", me.getString("id"));

		// The bottom bar only starts MyMessageActivity, so the test opens the page itself with
		// that very intent.
		open(FirstActivity.class, new Intent()).findViewById(R.id.my_btn).performClick();
		Intent started = nextStarted();
		assertEquals(MyMessageActivity.class.getName(), started.getComponent().getClassName());
		FragmentActivity page = open(MyMessageActivity.class, started);
		waitFor(() -> "张医生".equals(text(page, null, R.id.name_tm)) && titles(page, "article").size() == 2);
		// On one's own page, follow and letter are hidden.
		assertEquals(View.GONE, page.findViewById(R.id.followers_btn).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.letter_btn).getVisibility());
		page.findViewById(R.id.touxiang).performClick();
		assertEquals(ChangeHeadActivity.class.getName(), nextStarted().getComponent().getClassName());
		tab(page, "article").findViewById(R.id.caogaoxiang).performClick();
		assertEquals(Drafts.class.getName(), nextStarted().getComponent().getClassName());
		page.findViewById(R.id.doctor_install).performClick();
		assertEquals(InstallActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The row for 我的文章 is kept: row() inflates a new view on every call, and this same view is
		// used again for the later successful delete.
		View row = row(page, "article", 0);
		row.findViewById(R.id.add_article).performClick();
		assertEquals(ThirdFragment.class.getName(), nextStarted().getComponent().getClassName());
		// an article deleted elsewhere is refused once, and the page stays usable
		post("deletearticle", "id", old);
		row(page, "article", 1).findViewById(R.id.del_article).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("文章不存在", toast());
		row.findViewById(R.id.del_article).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("删除成功", toast());
		// Only the row that was refused stays listed, even though the server now counts no
		// articles for this doctor.
		assertEquals(List.of("旧文章"), titles(page, "article"));
		assertEquals(0, post("seldoctordetial", "doctorId", me.getString("id")).getJSONObject("data").getInt("articleCount"));

		page.findViewById(R.id.tab_praise).performClick();
		// The praise tab's fragment only exists once the tab has been shown, so it is awaited.
		// Nobody praised, so its footer reads "暂无数据".
		waitFor(() -> tab(page, "praise") != null && "暂无数据".equals(footer((ListView) tab(page, "praise").findViewById(R.id.doctor_listView))));
		// a collected article that lacks a field is skipped, and the rows after it are shown and open
		rewrite("selcollectlist", body -> body.replaceFirst("\"mark\":\"\",", ""));
		// Only the first "mark":"" is removed, so only one collected row lacks the field. That row
		// is 缺标签, skipped, while 好文章 still shows.
		page.findViewById(R.id.tab_collect).performClick();
		waitFor(() -> List.of("好文章").equals(titles(page, "collect")));
		assertEquals("已加载全部", footer((ListView) tab(page, "collect").findViewById(R.id.doctor_listView)));
		((ListView) tab(page, "collect").findViewById(R.id.doctor_listView)).performItemClick(row(page, "collect", 0), 1, 1);
		// Position and id 1 are the first data row behind the list's header. The tap stores that
		// article's JSON in SystemHelper, checked below.
		assertEquals(ArticleDetialActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(good, new JSONObject(SystemHelper.getCurrentArticle(app)).getString("id"));
	}

	@Test
	public void followedDoctorUnfollowsAndArticlesPageByTenAndOpenTheTappedOne() throws Exception {
		JSONObject me = doctor("13900000021", "张医生");
		String other = doctor("13900000022", "王医生").getString("id");
		// The follow exists before the page opens, so the header starts at "已关注" with one fan and
		// the click below unfollows.
		post("changefollowers", "type", "0", "followerId", me.getString("id"), "followeredId", other);
		signIn(me);
		// Eleven articles: the first page holds ten, and the eleventh needs a load-more.
		String first = article(other, "文章0");
		for (int i = 1; i <= 10; i++) {
			article(other, "文章" + i);
		}
		// One praise on 文章0 puts it first in hot order, although it is the oldest by time.
		post("changepraise", "type", "0", "articleId", first, "doctorId", me.getString("id"));
		FragmentActivity page = open(DoctorDetialActivity.class, new Intent().putExtra("doctorId", other));
		waitFor(() -> "已关注".equals(text(page, null, R.id.follower)) && count(page, "article") == 10);
		assertEquals("1", text(page, null, R.id.fans));
		page.findViewById(R.id.followers_btn).performClick();
		assertEquals("0", text(page, null, R.id.fans));
		assertEquals("关注", text(page, null, R.id.follower));
		waitFor(() -> "false".equals(post("seldoctordetial", "doctorId", other, "currentId", me.getString("id"))
				.getJSONObject("data").getString("hasFollower")));

		ListView list = (ListView) tab(page, "article").findViewById(R.id.doctor_listView);
		// a load-more that fails leaves its page to the next one
		int port = server.port();
		// The server is restarted on the same port so the app's configured backend still reaches
		// it.
		server.stop();
		// The last adapter position is the load-more footer. Clicking it while the server is down
		// gives the network failure toast.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> "请求服务失败,请检查网络".equals(toast()));
		server = StubServer.start(port);
		// The new stub server starts empty, so doctors, articles and the praise are seeded again
		// in the same order as before, because the test keeps using the ids it got the first time.
		doctor("13900000021", "张医生");
		doctor("13900000022", "王医生");
		for (int i = 0; i <= 10; i++) {
			article(other, "文章" + i);
		}
		post("changepraise", "type", "0", "articleId", first, "doctorId", me.getString("id"));
		// The retried load-more asks for the page the failed one asked for. The list grows from 10
		// to exactly 11, and sumArticle reports 11.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> count(page, "article") == 11);
		assertEquals("11", text(page, "article", R.id.sumArticle));
		tab(page, "article").findViewById(R.id.hotArticle).performClick();
		// Switching to hot order reloads from the first page, so the count drops back to ten.
		waitFor(() -> count(page, "article") == 10);
		assertEquals("文章0", titles(page, "article").get(0));
		list.performItemClick(row(page, "article", 0), 1, 1);
		assertEquals(ArticleDetialActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(first, new JSONObject(SystemHelper.getCurrentArticle(app)).getString("id"));
	}

	/**
	 * Inserts a submitted article with no mark, whose content is derived from the title, and
	 * returns the id from the response's data object.
	 */
	String article(String doctorId, String title) throws Exception {
		return post("insert", "title", title, "content", title + "的正文", "doctor.id", doctorId, "isSubmit", "1")
				.getJSONObject("data").getString("id");
	}

	static View tab(FragmentActivity page, String tag) {
		// Returns the tab fragment's root view, which is null until the fragment has created its
		// view.
		return page.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	static String text(FragmentActivity page, String tag, int id) {
		// A null tag reads from the whole window. Any missing tab or view yields null instead of
		// throwing, so waitFor conditions can poll it.
		View root = tag == null ? page.getWindow().getDecorView() : tab(page, tag);
		TextView view = root == null ? null : (TextView) root.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** The row views of a tab's article list, by data position. */
	static View row(FragmentActivity page, String tag, int index) {
		ListView list = (ListView) tab(page, tag).findViewById(R.id.doctor_listView);
		// Adds the header count to turn a data index into an adapter position. A null convertView
		// makes each call inflate a new row.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	static int count(FragmentActivity page, String tag) {
		View root = tab(page, tag);
		ListView list = root == null ? null : (ListView) root.findViewById(R.id.doctor_listView);
		// Returns -1 when the tab is not there yet. Otherwise header and footer rows are
		// subtracted: a list with one header, one footer and ten articles has getCount 12 and
		// gives 10.
		return list == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static List<String> titles(FragmentActivity page, String tag) {
		List<String> out = new ArrayList<>();
		View root = tab(page, tag);
		if (root == null) {
			return out;
		}
		ListView list = (ListView) root.findViewById(R.id.doctor_listView);
		ListAdapter adapter = list.getAdapter();
		// Walks every adapter position, header and footer included. Only views that have a title
		// TextView are kept, so those rows drop out without index arithmetic.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.title);
			if (title != null) {
				out.add(title.getText().toString());
			}
		}
		return out;
	}
}
