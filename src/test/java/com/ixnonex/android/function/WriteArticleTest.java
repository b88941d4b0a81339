/*
 * Writes articles through the ThirdFragment screen and checks what the backend stores, using
 * selarticle. The body lives in id_insert_ll: each picked picture adds a RelativeLayout holding
 * the picture and its delete icon, followed by an EditText for the text after it. The
 * package-visible static helpers build picture files, feed them back as the picker's result and
 * detect dialogs. sendOkShown checks for the success dialog, busy for a progress dialog, and
 * afterSendOk advances the clock 2 s to the point where the screen closes. The place comes from
 * the baidu.location.addr property, which is cleared after every test.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.picture.ImgFileListActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

/** Writing an article in ThirdFragment: publish with pictures, save a draft, and its rules. */
public class WriteArticleTest extends AppTestCase {
	/**
	 * Gives each test its own folder for picture files, which is deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void noPlace() {
		System.clearProperty("baidu.location.addr");
	}

	/** Image files on "the phone", as the picker returns them. */
	static ArrayList<String> pictures(TemporaryFolder tmp, String... names) throws Exception {
		// Each file is a real 40x30 PNG written by ImageIO, so an upload never sends an empty file
		// unless a test adds one on purpose.
		ArrayList<String> paths = new ArrayList<String>();
		for (String name : names) {
			File f = tmp.newFile(name);
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
			paths.add(f.getAbsolutePath());
		}
		return paths;
	}

	/** Taps "add picture" and returns the picker's result with the given files. */
	static void pick(Activity screen, ArrayList<String> files) {
		screen.findViewById(R.id.add).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImgFileListActivity.class.getName(), picker.getComponent().getClassName());
		// Hands back result code 10 with the absolute paths under "files".
		shadowOf(screen).receiveResult(picker, 10, new Intent().putStringArrayListExtra("files", files));
	}

	/** The send_ok dialog of this screen is up. */
	static boolean sendOkShown(Activity screen) {
		// The newest dialog must be showing, must not be a progress dialog and must belong to this
		// screen. The owning activity is reached as the base context of the dialog's
		// ContextWrapper.
		Dialog ok = ShadowDialog.getLatestDialog();
		return ok != null && !(ok instanceof ProgressDialog) && ok.isShowing()
				&& ((ContextWrapper) ok.getContext()).getBaseContext() == screen;
	}

	/** 2 s after send_ok the screen closes and opens the next one, returned. */
	static Intent afterSendOk(Activity screen) {
		// Runs the main looper 2000 ms forward so the delayed close and start have happened before
		// they are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	/** A progress dialog is still up. */
	static boolean busy() {
		// True while any shown ProgressDialog is still showing, whichever screen owns it.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Whether a row of the list shows the text. */
	static boolean shows(ListView list, String text) {
		// Each row is built fresh with getView(i, null, list), so rows that are not laid out are
		// searched too. A null adapter gives false.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches depth first; a TextView matches only when its whole text equals the given text.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private JSONArray articles(String... query) throws Exception {
		return post("selarticle", query).getJSONArray("data");
	}

	@Test
	public void publishesArticleWithPicturesTagsAndPlace() throws Exception {
		JSONObject me = doctor("13900000701", "王医生");
		signIn(me);
		String fan = doctor("13900000704", "冯医生").getString("id");
		// A second doctor follows the signed-in one, so publishing should give that follower one
		// unread item.
		post("changefollowers", "type", "0", "followerId", fan, "followeredId", me.getString("id"));
		System.setProperty("baidu.location.addr", "北京市东城区东单");
		FirstActivity home = open(FirstActivity.class, new Intent());
		home.findViewById(R.id.add_btn).performClick();
		ThirdFragment write = open(ThirdFragment.class, shadowOf(home).getNextStartedActivity());
		((EditText) write.findViewById(R.id.article)).setText("春季过敏防治");
		((EditText) write.findViewById(R.id.id_ed_)).setText("第一段");
		pick(write, pictures(tmp, "a.png", "b.png"));
		LinearLayout blocks = (LinearLayout) write.findViewById(R.id.id_insert_ll);
		// Two pictures give four children: picture a, a text block, picture b, a text block. Child
		// 0 holds the image and its delete icon.
		assertEquals(4, blocks.getChildCount()); // picture with its delete icon, then a text block; twice
		assertEquals(2, ((RelativeLayout) blocks.getChildAt(0)).getChildCount());
		((EditText) blocks.getChildAt(1)).setText("第二段");
		((EditText) write.findViewById(R.id.id_marks)).setText("过敏#,鼻炎");
		assertEquals("过敏,鼻炎", ((EditText) write.findViewById(R.id.id_marks)).getText().toString());
		assertEquals("输入有误，请重新输入", toast());
		write.findViewById(R.id.gps_location).performClick();
		// Running the main looper lets the location click fill in the place text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市东城区东单", ((TextView) write.findViewById(R.id.location_text)).getText().toString());

		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> sendOkShown(write));
		Intent next = afterSendOk(write);
		assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
		JSONObject article = articles("doctorId", me.getString("id")).getJSONObject(0);
		assertEquals("过敏,鼻炎", article.getString("mark"));
		assertEquals("北京市东城区东单", article.getString("address"));
		JSONArray map = article.getJSONArray("articleMap");
		assertEquals(2, map.length());
		// The content is each text block followed by its picture's actualUrl: 第一段 + url1 + 第二段 +
		// url2. The last text block is empty, so nothing follows url2.
		assertEquals("第一段" + map.getJSONObject(0).getString("actualUrl") + "第二段" + map.getJSONObject(1).getString("actualUrl"),
				article.getString("content"));
		assertTrue(request(map.getJSONObject(1).getString("relativeUrl"), null).length > 0); // the uploaded file
		// Polls until the follower's unread count reaches "1".
		waitFor(() -> "1".equals(post("selallunread", "doctorId", fan).getString("data"))); // the fan's home badge

		ListView feed = (ListView) open(FirstActivity.class, next).findViewById(R.id.listView);
		// The home screen opened from the next intent must eventually list the new title.
		waitFor(() -> shows(feed, "春季过敏防治"));
	}

	@Test
	public void savesDraftOutOfTheFeeds() throws Exception {
		JSONObject me = doctor("13900000702", "赵医生");
		signIn(me);
		ThirdFragment write = open(ThirdFragment.class, new Intent());
		((EditText) write.findViewById(R.id.article)).setText("未完的稿");
		((EditText) write.findViewById(R.id.id_ed_)).setText("写了一半");
		((CompoundButton) write.findViewById(R.id.save_content)).performClick();
		write.findViewById(R.id.id_send).performClick();
		waitFor(write::isFinishing);
		String id = me.getString("id");
		assertEquals("写了一半", articles("doctorId", id, "issubmit", "0").getJSONObject(0).getString("content"));
		assertEquals(0, articles("doctorId", id).length());
		assertEquals(0, articles("followerId", id).length());
	}

	@Test
	public void titleAndTextAreNeededAndDeletedPicturesAreNotSent() throws Exception {
		JSONObject me = doctor("13900000703", "钱医生");
		signIn(me);
		ThirdFragment write = open(ThirdFragment.class, new Intent());
		((EditText) write.findViewById(R.id.article)).setText("标题");
		write.findViewById(R.id.id_send).performClick();
		// A title with no body is refused with 请输入文本.
		assertEquals("请输入文本", toast());
		((EditText) write.findViewById(R.id.article)).setText("");
		EditText text = (EditText) write.findViewById(R.id.id_ed_);
		text.setText("只有正文");
		// The cursor is put at the end of the text before the pictures are picked.
		text.setSelection(text.length());
		pick(write, pictures(tmp, "c.png", "d.png"));
		write.findViewById(R.id.id_send).performClick();
		// A body with pictures but no title is refused with 请输入标题栏; the screen stays open and
		// nothing is stored.
		assertEquals("请输入标题栏", toast());
		assertFalse(write.isFinishing());
		assertEquals(0, articles("doctorId", me.getString("id")).length());

		LinearLayout blocks = (LinearLayout) write.findViewById(R.id.id_insert_ll);
		((EditText) blocks.getChildAt(1)).setText("图后文字");
		((RelativeLayout) blocks.getChildAt(0)).getChildAt(1).performClick(); // delete icon of the first picture
		// Deleting the first picture removes it and its text block, leaving two children. The text
		// that followed the picture is joined onto id_ed_: 只有正文 + 图后文字.
		assertEquals(2, blocks.getChildCount());
		assertEquals("只有正文图后文字", text.getText().toString());
		((EditText) write.findViewById(R.id.article)).setText("标题");
		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> sendOkShown(write));
		JSONObject article = articles("doctorId", me.getString("id")).getJSONObject(0);
		// Only the remaining picture, d.png, is uploaded and mapped.
		assertEquals(1, article.getJSONArray("articleMap").length());
		assertTrue(article.getJSONArray("articleMap").getJSONObject(0).getString("actualUrl").endsWith("/d.png"));
	}

	@Test
	public void refusedOrUnsentDraftStaysOnScreen() throws Exception {
		// The server does not know this doctor, so it refuses the draft. The progress dialog
		// closes, but the screen stays open.
		signIn(new JSONObject().put("id", "999")); // a doctor the server does not know
		ThirdFragment write = open(ThirdFragment.class, new Intent());
		((EditText) write.findViewById(R.id.article)).setText("草稿");
		((EditText) write.findViewById(R.id.id_ed_)).setText("正文");
		((CompoundButton) write.findViewById(R.id.save_content)).performClick();
		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> !busy());
		assertFalse(write.isFinishing()); // the refusal is no success

		// With the server stopped, no reply comes at all, and the progress dialog still closes.
		server.stop();
		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> !busy()); // no reply at all ends the wait too
		assertFalse(write.isFinishing());
	}

	@Test
	public void failedUploadClosesItsDialogAndIsSentAgain() throws Exception {
		JSONObject me = doctor("13900000705", "陈医生");
		signIn(me);
		ThirdFragment write = open(ThirdFragment.class, new Intent());
		((EditText) write.findViewById(R.id.article)).setText("重发");
		((EditText) write.findViewById(R.id.id_ed_)).setText("正文");
		ArrayList<String> files = pictures(tmp, "f.png");
		// The empty file makes the upload fail, so no article is stored and the progress dialog
		// closes.
		files.add(tmp.newFile("empty.png").getAbsolutePath()); // the server refuses an empty file
		pick(write, files);
		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> !busy());
		assertEquals(0, articles("doctorId", me.getString("id")).length());

		LinearLayout blocks = (LinearLayout) write.findViewById(R.id.id_insert_ll);
		((RelativeLayout) blocks.getChildAt(2)).getChildAt(1).performClick(); // delete the empty one
		write.findViewById(R.id.id_send).performClick();
		waitFor(() -> sendOkShown(write));
		JSONArray map = articles("doctorId", me.getString("id")).getJSONObject(0).getJSONArray("articleMap");
		// The second send succeeds and maps only f.png.
		assertEquals(1, map.length());
		assertTrue(map.getJSONObject(0).getString("actualUrl").endsWith("/f.png"));
	}
}
