/*
 * Tests the fans and follows pager, SlideActivity with a FansFragment and a FollowFragment, opened
 * from the fanspart area of a doctor's page. It also tests FollowersActivity, which renders a JSON
 * array passed in the "result" extra. Follows are seeded with changefollowers type 0, where
 * followerId starts following followeredId. The rows helper reads one TextView id at every adapter
 * position and skips rows without it, so header rows never appear in the result. refuse switches
 * the app's backend path so loads fail and later recover.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The fans and follows pages of a doctor, and the followers list handed in an extra. */
public class FansFollowsTest extends AppTestCase {
	@Test
	public void ownFansAndFollowsListRowsOpenPagesAndUnfollow() throws Exception {
		// me follows 甲 and 乙, and 丙 follows me: one fan and two follows.
		JSONObject me = doctor("13700000001", "张医生");
		String id = me.getString("id"), a = doctor("13700000002", "甲医生").getString("id");
		String b = doctor("13700000003", "乙医生").getString("id"), c = doctor("13700000004", "丙医生").getString("id");
		post("changefollowers", "type", "0", "followerId", id, "followeredId", a);
		post("changefollowers", "type", "0", "followerId", id, "followeredId", b);
		post("changefollowers", "type", "0", "followerId", c, "followeredId", id);
		signIn(me);
		Activity page = open(MyMessageActivity.class, new Intent().putExtra("doctorId", id));
		page.findViewById(R.id.fanspart).performClick();
		Activity slide = open(SlideActivity.class, nextStarted());
		ListView fans = (ListView) slide.findViewById(R.id.fanslist), follows = (ListView) slide.findViewById(R.id.followlist);
		waitFor(() -> rows(fans, R.id.cn_word).size() == 1 && rows(follows, R.id.cn_word).size() == 2);
		assertEquals(List.of("丙医生"), rows(fans, R.id.cn_word));
		// 丙 has no fans and follows one doctor. Whitespace is collapsed before comparing because
		// the layout's spacing is not part of the check.
		assertEquals("0粉丝 1关注", rows(fans, R.id.en_word).get(0).replaceAll("\\s+", " "));
		// a row view reused for a doctor without a picture shows none
		View fan = fans.getAdapter().getView(1, null, fans);
		((ImageView) fan.findViewById(R.id.animal)).setImageResource(R.drawable.logo);
		// Position 1 is the first data row behind the header. Rebinding the row with a forced
		// image to a doctor with no picture must clear it.
		assertNull(((ImageView) fans.getAdapter().getView(1, fan, fans).findViewById(R.id.animal)).getDrawable());
		// Follows are listed newest first, so 乙 comes before 甲.
		assertEquals(List.of("乙医生", "甲医生"), rows(follows, R.id.cn_word));

		// Position 2 is 甲. The row is started for a result with 甲's id in the doctorId extra.
		follows.performItemClick(follows.getAdapter().getView(2, null, follows), 2, 2);
		Intent opened = shadowOf(slide).peekNextStartedActivityForResult().intent;
		assertEquals(a, opened.getStringExtra("doctorId"));
		Activity profile = open(DoctorDetialActivity.class, opened);
		// Opening the profile makes 甲 the selected doctor. Delivering the finished profile's
		// result back to SlideActivity restores the signed-in doctor's id.
		assertEquals(a, SystemHelper.getSelectDoctorId(app));
		profile.finish();
		ShadowActivity shadowProfile = shadowOf(profile);
		shadowOf(slide).receiveResult(shadowOf(slide).getNextStartedActivityForResult().intent,
				shadowProfile.getResultCode(), shadowProfile.getResultIntent());
		assertEquals(id, SystemHelper.getSelectDoctorId(app));

		// Only on one's own follows list is the speaker (unfollow) shown. It removes the row at
		// once, and the server is then awaited to report one follow.
		View speaker = follows.getAdapter().getView(1, null, follows).findViewById(R.id.speaker);
		assertEquals(View.VISIBLE, speaker.getVisibility());
		speaker.performClick();
		assertEquals(List.of("甲医生"), rows(follows, R.id.cn_word));
		waitFor(() -> post("selfollowers", "followerId", id).getJSONArray("data").length() == 1);
	}

	@Test
	public void anotherDoctorsFollowsHaveNoUnfollowAndOnesOwnRowOpensOnesOwnPage() throws Exception {
		JSONObject me = doctor("13700000021", "张医生");
		String id = me.getString("id"), a = doctor("13700000022", "甲医生").getString("id");
		String b = doctor("13700000023", "乙医生").getString("id");
		// 甲 follows 乙 and then me, so me is listed first. Every row lacks the unfollow control,
		// and the list owner's id travels in the "da" extra.
		post("changefollowers", "type", "0", "followerId", a, "followeredId", b);
		post("changefollowers", "type", "0", "followerId", a, "followeredId", id);
		signIn(me);
		open(DoctorDetialActivity.class, new Intent().putExtra("doctorId", a)).findViewById(R.id.fanspart).performClick();
		Activity slide = open(SlideActivity.class, nextStarted());
		ListView follows = (ListView) slide.findViewById(R.id.followlist);
		waitFor(() -> List.of("张医生", "乙医生").equals(rows(follows, R.id.cn_word)));
		for (int i = 1; i <= 2; i++) {
			View row = follows.getAdapter().getView(i, null, follows);
			assertNotEquals(View.VISIBLE, row.findViewById(R.id.speaker).getVisibility());
			follows.performItemClick(row, i, i);
			Intent opened = shadowOf(slide).getNextStartedActivityForResult().intent;
			// The row for oneself opens MyMessageActivity, and any other row opens
			// DoctorDetialActivity.
			assertEquals((i == 1 ? MyMessageActivity.class : DoctorDetialActivity.class).getName(),
					opened.getComponent().getClassName());
			assertEquals(a, opened.getStringExtra("da"));
		}
	}

	@Test
	public void refusedLoadsLeaveFansAndFollowsUsable() throws Exception {
		JSONObject me = doctor("13700000031", "张医生");
		String id = me.getString("id");
		// Eleven doctors (医生10 to 医生20), each following and followed by me. Both lists need a
		// second page for the eleventh.
		for (int i = 10; i <= 20; i++) {
			String other = doctor("137000000" + (40 + i), "医生" + i).getString("id");
			post("changefollowers", "type", "0", "followerId", id, "followeredId", other);
			post("changefollowers", "type", "0", "followerId", other, "followeredId", id);
		}
		signIn(me);
		Activity page = open(MyMessageActivity.class, new Intent().putExtra("doctorId", id));
		// the first load of both lists is refused; a pull then shows them
		refuse(true);
		// Loads are refused before the pager opens, so both first loads fail.
		page.findViewById(R.id.fanspart).performClick();
		SlideActivity slide = (SlideActivity) open(SlideActivity.class, nextStarted());
		ListView fans = (ListView) slide.findViewById(R.id.fanslist), follows = (ListView) slide.findViewById(R.id.followlist);
		// Fragment order in the manager is fans first, then follows.
		FansFragment fansPage = (FansFragment) slide.getSupportFragmentManager().getFragments().get(0);
		FollowFragment followsPage = (FollowFragment) slide.getSupportFragmentManager().getFragments().get(1);
		// Adapters are set even when the load was refused.
		waitFor(() -> fans.getAdapter() != null && follows.getAdapter() != null);
		refuse(false);
		// again calls onRefresh and returns false, so waitFor keeps pulling until ten rows show.
		waitFor(() -> rows(fans, R.id.cn_word).size() == 10 || again(fansPage::onRefresh));
		waitFor(() -> rows(follows, R.id.cn_word).size() == 10 || again(followsPage::onRefresh));
		// a refused next page is asked for again from the same place
		refuse(true);
		// Two more toasts, one per refused onLoad, show that both next-page loads failed.
		int toasts = ShadowToast.shownToastCount();
		fansPage.onLoad();
		followsPage.onLoad();
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		refuse(false);
		// Retrying onLoad must end at exactly eleven rows: the refused page is asked for again
		// rather than skipped or repeated.
		waitFor(() -> rows(fans, R.id.cn_word).size() == 11 || again(fansPage::onLoad));
		waitFor(() -> rows(follows, R.id.cn_word).size() == 11 || again(followsPage::onLoad));
	}

	/**
	 * Runs the action and returns false, so it only fits inside a waitFor condition that should
	 * keep retrying it.
	 */
	static boolean again(Runnable action) {
		action.run();
		return false;
	}

	/** Points the app at a path the backend refuses, or back at the backend. */
	void refuse(boolean refused) {
		// Appending "/x" to the backend address makes the backend refuse the requests. Without it
		// the app points at the running stub server again.
		backend("127.0.0.1:" + server.port() + (refused ? "/x" : ""));
	}

	@Test
	public void followersListShowsTheDoctorsOfItsExtraOrNoData() throws Exception {
		JSONObject me = doctor("13700000011", "张医生");
		String a = doctor("13700000012", "甲医生").getString("id");
		// 甲 gets a sex and an intro. 乙 keeps the defaults.
		post("update_doctorinfo", "id", a, "dtrSex", "1", "dtrIntro", "心内科");
		post("changefollowers", "type", "0", "followerId", me.getString("id"), "followeredId", a);
		post("changefollowers", "type", "0", "followerId", me.getString("id"), "followeredId",
				doctor("13700000013", "乙医生").getString("id"));
		JSONArray followed = post("selallfollowdoctor", "doctorId", me.getString("id")).getJSONArray("data");
		// a row without an intro still shows
		followed.getJSONObject(0).remove("dtrIntro");
		// Entry 0 (乙, the newer follow) has its intro removed before the array is passed as the
		// "result" extra.
		String list = followed.toString();
		ListView rows = ((FollowersActivity) open(FollowersActivity.class, new Intent().putExtra("result", list))).getListView();
		assertEquals(List.of("乙医生", "甲医生"), rows(rows, R.id.row_name));
		assertEquals(List.of("女", "男"), rows(rows, R.id.row_sex));
		// The row without an intro shows a single space. Sex values are listed in row order, 乙
		// then 甲.
		assertEquals(List.of(" ", "心内科"), rows(rows, R.id.signature));
		// Without the extra, a single placeholder row shows "--" and "无数据".
		ListView empty = ((FollowersActivity) open(FollowersActivity.class, new Intent())).getListView();
		assertEquals(List.of("--"), rows(empty, R.id.row_name));
		assertEquals(List.of("无数据"), rows(empty, R.id.row_age));
	}

	static List<String> rows(ListView list, int id) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Reads the given TextView at every adapter position and skips rows without it, so a null
		// adapter gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(id);
			if (text != null) {
				out.add(text.getText().toString());
			}
		}
		return out;
	}
}
