/*
 * Exercises the drafts box, which lists the signed-in doctor's unsubmitted articles ten at a time
 * behind a load-more footer, and SendDrafts, which reopens one draft for editing, publishing or
 * saving back. rows unwraps the list's HeaderViewListAdapter, so data rows are indexed from 0 with
 * no header or footer offset. The footer is taken from the wrapping adapter instead. Picture
 * picking and send-success checks are borrowed from WriteArticleTest's static helpers.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.item.Drafts;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drafts box (item.Drafts with DraftsAdapter) and a draft reopened and published in SendDrafts. */
public class DraftsTest extends AppTestCase {
	/**
	 * Holds the picture files the tests create for picking. They are removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ListAdapter rows(ListView list) {
		// Null until the activity sets an adapter, so waitFor can poll it. Otherwise the list's
		// adapter is expected to be a HeaderViewListAdapter.
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void draftsBoxShowsOwnDraftsTenAPageWithLoadMore() throws Exception {
		// Eleven own drafts, one own published article and another doctor's draft are seeded. Only
		// the eleven drafts may appear.
		String me = doctor("13900000711", "孙医生").getString("id");
		String other = doctor("13900000712", "周医生").getString("id");
		signIn(new JSONObject().put("id", me));
		for (int i = 1; i <= 11; i++) {
			post("insert", "doctor.id", me, "title", "草稿" + i, "content", "内容" + i, "mark", "标签" + i, "isSubmit", "0");
		}
		post("insert", "doctor.id", me, "title", "已发表", "content", "正文", "isSubmit", "1");
		post("insert", "doctor.id", other, "title", "别人的草稿", "content", "正文", "isSubmit", "0");

		Drafts drafts = open(Drafts.class, new Intent());
		ListView list = (ListView) drafts.findViewById(R.id.suggest_list);
		// The first page holds ten rows, newest first, so row 0 is the last inserted, 草稿11.
		waitFor(() -> rows(list) != null && rows(list).getCount() == 10);
		View first = rows(list).getView(0, null, list);
		assertEquals("草稿11", text(first, R.id.drafts_title));
		assertEquals("内容11", text(first, R.id.drafts_content));
		assertEquals("标签11", text(first, R.id.drafts_mark));
		// The time is shown as a full date and time down to seconds.
		assertTrue(text(first, R.id.drafts_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// The footer is the last position of the wrapping adapter, not of the wrapped one.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick(); // "加载更多"
		// The second page brings the one remaining draft, 草稿1. The same footer view then reads
		// "已加载全部".
		waitFor(() -> rows(list).getCount() == 11);
		assertEquals("草稿1", text(rows(list).getView(10, null, list), R.id.drafts_title));
		assertEquals("已加载全部", text(footer, R.id.auto_footer_text));
	}

	@Test
	public void draftWithPictureReopensAndIsPublished() throws Exception {
		JSONObject me = doctor("13900000713", "吴医生");
		signIn(me);
		ThirdFragment write = open(ThirdFragment.class, new Intent());
		((EditText) write.findViewById(R.id.article)).setText("带图的草稿");
		((EditText) write.findViewById(R.id.id_ed_)).setText("图前\n一行");
		// One picture is added before save_content is checked and the marks are filled. The send
		// then stores a draft, which the drafts box lists afterwards.
		WriteArticleTest.pick(write, WriteArticleTest.pictures(tmp, "e.png"));
		((CompoundButton) write.findViewById(R.id.save_content)).performClick();
		((EditText) write.findViewById(R.id.id_marks)).setText("心血管");
		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> WriteArticleTest.sendOkShown(write));

		Drafts drafts = open(Drafts.class, new Intent());
		ListView list = (ListView) drafts.findViewById(R.id.suggest_list);
		waitFor(() -> rows(list) != null && rows(list).getCount() == 1);
		// With a single draft, the footer reports everything loaded without any load-more.
		assertEquals("已加载全部", footer(list));
		// The edit button on the row, not the row itself, starts SendDrafts here.
		rows(list).getView(0, null, list).findViewById(R.id.drafts_edit).performClick();
		SendDrafts send = open(SendDrafts.class, shadowOf(drafts).getNextStartedActivity());
		EditText body = (EditText) send.findViewById(R.id.id_content_send);
		// The picture loads asynchronously into one ImageSpan, which stands in the text as the
		// object replacement character.
		waitFor(() -> body.getText().getSpans(0, body.length(), ImageSpan.class).length == 1);
		assertEquals("带图的草稿", ((EditText) send.findViewById(R.id.article)).getText().toString());
		assertEquals("心血管", ((EditText) send.findViewById(R.id.id_marks)).getText().toString());
		assertEquals("图前\n一行\uFFFC", body.getText().toString());
		ImageSpan shown = body.getText().getSpans(0, body.length(), ImageSpan.class)[0];
		// The shown bitmap is scaled to the screen width held in SendDrafts.dm.
		assertEquals(SendDrafts.dm.widthPixels, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth()); // screen wide
		// An empty file cannot be decoded: a toast appears and the body is left as it was.
		WriteArticleTest.pick(send, new ArrayList<String>(Arrays.asList(tmp.newFile("broken.png").getAbsolutePath())));
		assertEquals("获取图片失败", toast());
		assertEquals("图前\n一行\uFFFC", body.getText().toString());
		body.append("补充");
		// Signing in as an id the server does not know makes this send fail, so the test only
		// waits until the busy state ends before signing back in and sending again.
		signIn(new JSONObject().put("id", "999")); // refused once, as for a doctor the server does not know
		send.findViewById(R.id.id_send).performClick();
		waitFor(() -> !WriteArticleTest.busy());
		signIn(me);
		send.findViewById(R.id.id_send).performClick();
		waitFor(() -> WriteArticleTest.sendOkShown(send));
		JSONObject article = post("selarticle", "doctorId", me.getString("id")).getJSONArray("data").getJSONObject(0);
		JSONArray pictures = article.getJSONArray("articleMap");
		assertEquals(1, pictures.length());
		// In the published content, the span's place holds the uploaded picture's actualUrl,
		// followed by the appended text.
		assertEquals("图前\n一行" + pictures.getJSONObject(0).getString("actualUrl") + "补充", article.getString("content"));
		assertEquals("", article.getString("address")); // no place was asked for
		Intent home = WriteArticleTest.afterSendOk(send);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void reopenedDraftNeedsTitleAndBackSavesItWithItsPicture() throws Exception {
		String me = doctor("13900000714", "郑医生").getString("id");
		signIn(new JSONObject().put("id", me));
		// The content embeds a local path. The url field pairs that local path with its uploaded
		// relative path as "local,relative;", and reopening turns the path into one picture span.
		String local = "/sdcard/ixnonex/uploadimage/p.png";
		post("insert", "doctor.id", me, "title", "旧稿", "content", "旧文" + local, "isSubmit", "0", "url",
				local + ",upload/1/p.png;");
		Drafts drafts = open(Drafts.class, new Intent());
		ListView list = (ListView) drafts.findViewById(R.id.suggest_list);
		waitFor(() -> rows(list) != null && rows(list).getCount() == 1);
		rows(list).getView(0, null, list).performClick();
		SendDrafts send = open(SendDrafts.class, shadowOf(drafts).getNextStartedActivity());
		EditText title = (EditText) send.findViewById(R.id.article);
		EditText body = (EditText) send.findViewById(R.id.id_content_send);
		waitFor(() -> "旧文\uFFFC".equals(body.getText().toString()));

		// An empty title is refused with a toast, and the server still lists no article for this
		// doctor under that query.
		title.setText("");
		send.findViewById(R.id.id_send).performClick();
		assertEquals("请输入标题栏", toast());
		assertEquals(0, post("selarticle", "doctorId", me).getJSONArray("data").length());

		title.setText("新稿");
		body.getText().insert(0, "新");
		// Leaving with back asks whether to save to the drafts box. Confirming saves and finishes
		// the activity.
		send.findViewById(R.id.button_back).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保存到草稿箱？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(send::isFinishing);
		// Querying with issubmit 0 returns drafts, where the resaved one is found.
		JSONObject saved = post("selarticle", "doctorId", me, "issubmit", "0").getJSONArray("data").getJSONObject(0);
		assertEquals("新稿", saved.getString("title"));
		JSONObject picture = saved.getJSONArray("articleMap").getJSONObject(0);
		// The picture keeps its relative path, and in the saved content the span becomes its
		// actualUrl after the new prefix.
		assertEquals("upload/1/p.png", picture.getString("relativeUrl"));
		assertEquals("新旧文" + picture.getString("actualUrl"), saved.getString("content"));
	}
}
