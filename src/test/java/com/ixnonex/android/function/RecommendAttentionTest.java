/*
 * Walks the follow picker that follows sign-up. RecommendAttentionActivity lists suggested
 * doctors, and row taps, change, select-all and search set marks on them. success then follows
 * every marked doctor, clears isRegister and starts FirstActivity. The tests check the outcome on
 * the server and in the home feed, so marks made before change or search still count at the end.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.util.SystemHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Recommended doctors after sign up: marks become follows and the home feed holds their articles. */
public class RecommendAttentionTest extends AppTestCase {
	@Test
	public void markedChangedAndSearchedDoctorsAreFollowedAndFillTheHomeFeed() throws Exception {
		JSONObject me = doctor("13600000000", "新医生");
		// Eleven doctors, each with one submitted article; change later shows only the eleventh,
		// so the first batch holds the other ten.
		for (int i = 1; i <= 11; i++) {
			String id = doctor("136000000" + (10 + i), "医生" + i).getString("id");
			post("insert", "title", "医生" + i + "的文章", "content", "正文", "doctor.id", id, "isSubmit", "1");
		}
		signIn(me);
		// isRegister marks a fresh sign-up, and success resets it to an empty string.
		SystemHelper.saveString(app, "isRegister", "true");
		Activity screen = open(RecommendAttentionActivity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.suggest_list);
		waitFor(() -> list.getCount() == 12);
		assertEquals("医生1", FansFollowsTest.rows(list, R.id.name).get(0));
		// The first doctor's row is adapter position 1.
		View row = list.getAdapter().getView(1, null, list);
		list.performItemClick(row, 1, 1);
		// Clicking a row toggles its mark, shown on the same view's button.
		assertEquals("已关注", ((TextView) row.findViewById(R.id.btnButton)).getText().toString());

		// change swaps in the next batch, here only the eleventh doctor, shown unmarked.
		screen.findViewById(R.id.change).performClick();
		waitFor(() -> List.of("医生11").equals(FansFollowsTest.rows(list, R.id.name)));
		assertEquals(List.of("+关注"), FansFollowsTest.rows(list, R.id.btnButton));
		// Select-all marks every doctor in the current batch.
		screen.findViewById(R.id.selectAll).performClick();
		assertEquals(List.of("已关注"), FansFollowsTest.rows(list, R.id.btnButton));

		((EditText) screen.findViewById(R.id.search_edit)).setText("医生5");
		// Search replaces the list with the one matching doctor, and the tap below marks them.
		screen.findViewById(R.id.search_img).performClick();
		waitFor(() -> List.of("医生5").equals(FansFollowsTest.rows(list, R.id.name)));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		screen.findViewById(R.id.success).performClick();
		assertEquals("", SystemHelper.getString(app, "isRegister"));
		Intent first = nextStarted();
		assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
		// Three follows reach the server: the first doctor, the eleventh and the searched one.
		waitFor(() -> post("selfollowers", "followerId", me.getString("id")).getJSONArray("data").length() == 3);

		ListView feed = (ListView) open(FirstActivity.class, first).findViewById(R.id.listView);
		// The feed is polled until the three followed doctors' articles show; their order is not
		// checked.
		waitFor(() -> FansFollowsTest.rows(feed, R.id.title).size() == 3);
		List<String> titles = FansFollowsTest.rows(feed, R.id.title);
		assertTrue(titles.toString(), titles.containsAll(List.of("医生1的文章", "医生5的文章", "医生11的文章")));
	}

	@Test
	public void selectAllTogglesBackAndOnlyMarkedDoctorsAreFollowed() throws Exception {
		JSONObject me = doctor("13600000100", "新医生");
		doctor("13600000101", "甲医生");
		String b = doctor("13600000102", "乙医生").getString("id");
		signIn(me);
		Activity screen = open(RecommendAttentionActivity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.suggest_list);
		TextView all = (TextView) screen.findViewById(R.id.selectAllTextView);
		waitFor(() -> FansFollowsTest.rows(list, R.id.name).size() == 2);
		// The first tap marks both rows and switches the label; the second clears both and
		// switches it back.
		screen.findViewById(R.id.selectAll).performClick();
		assertEquals("全部取消", all.getText().toString());
		assertEquals(List.of("已关注", "已关注"), FansFollowsTest.rows(list, R.id.btnButton));
		screen.findViewById(R.id.selectAll).performClick();
		assertEquals("全部关注", all.getText().toString());
		assertEquals(List.of("+关注", "+关注"), FansFollowsTest.rows(list, R.id.btnButton));
		// Three taps on the second doctor's row are an odd number of toggles, so it ends marked.
		for (int i = 1; i <= 3; i++) {
			list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		}
		// onKeyDown reports the back key as handled.
		assertTrue(screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
		screen.findViewById(R.id.success).performClick();
		// The wait is for any follow to arrive; then exactly one, for the second doctor, must be
		// there.
		waitFor(() -> post("selfollowers", "followerId", me.getString("id")).getJSONArray("data").length() > 0);
		JSONArray follows = post("selfollowers", "followerId", me.getString("id")).getJSONArray("data");
		assertEquals(1, follows.length());
		assertEquals(b, follows.getJSONObject(0).getJSONObject("followeredDoctor").getString("id"));
	}
}
