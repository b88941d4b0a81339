/*
 * Tests the settings screen (InstallActivity) and the screens it leads to. These cover profile
 * editing, the city and hospital pickers, the avatar change, cache clearing, the about view,
 * feedback, the version check and download, and logging out. Screens are opened with the intents
 * captured from nextStarted, and picker answers are handed back by hand with
 * shadowOf(...).receiveResult, pairing each request intent with its result intent. Results are
 * checked against the server (storedDoctor, server.feedback) or against the locally stored
 * "currentDoctor". Locations come from baidu.location.* system properties, which each test clears
 * after use, and avatar files written under /sdcard are removed after each test.
 */
package com.ixnonex.android.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.main.LoginActivity;
import com.ixnonex.android.util.SystemHelper;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (InstallActivity), editing the profile from it, the avatar and the city/hospital pickers. */
public class SettingsTest extends AppTestCase {
	/** ChangeHeadActivity keeps the cropped picture under /sdcard/ixnonex (its own path). */
	private static final File SDCARD = new File("/sdcard");
	/**
	 * Evaluated when each test instance is created, so cleanup removes the folder only when this
	 * test created it.
	 */
	private final boolean hadSdcard = new File(SDCARD, "ixnonex").exists();

	@After
	public void removeAvatarFiles() throws Exception {
		if (!hadSdcard && new File(SDCARD, "ixnonex").exists()) {
			try (var files = Files.walk(new File(SDCARD, "ixnonex").toPath())) {
				// Reverse order puts children ahead of their parents. File.delete cannot remove a
				// directory that still has entries.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			SDCARD.delete(); // only when nothing else is in it
		}
	}

	/** A signed-in doctor with a complete profile, as the server keeps it. */
	private JSONObject seed(String phone, String name) throws Exception {
		// The stored age "1975-03-02-" is what the editor later shows as 1975年03月02日. Signing in
		// with the returned doctor keeps the local copy the same as the server's.
		JSONObject doctor = post("update_doctorinfo", "id", doctor(phone, name).getString("id"), "dtrEmail",
				"doc@example.com", "dtrAdress", "杭州", "dtrPosition", "主治医师", "dtrAge", "1975-03-02-").getJSONObject("doctor");
		signIn(doctor);
		return doctor;
	}



	/** The profile editor as the settings screen opens it, once its department list has come. */
	private UpdateMyself openEditor() throws Exception {
		// changemy(null) on the settings screen starts the editor, and the editor is opened from
		// that started intent. The wait then polls until the name field has been filled.
		open(InstallActivity.class, new Intent()).changemy(null);
		UpdateMyself edit = open(UpdateMyself.class, nextStarted());
		waitFor(() -> ((TextView) edit.findViewById(R.id.realname)).getText().length() > 0);
		return edit;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void profileEditedFromSettingsIsSavedAndItsNameShown() throws Exception {
		seed("13600000001", "周医生");
		UpdateMyself edit = openEditor();
		assertEquals("doc@example.com", text(edit, R.id.email));
		assertEquals("1975年03月02日", text(edit, R.id.age));
		assertEquals("内科", ((Spinner) edit.findViewById(R.id.department)).getSelectedItem());
		assertEquals("协和医院", text(edit, R.id.hospital));
		assertEquals("杭州", text(edit, R.id.hospital_address));
		((TextView) edit.findViewById(R.id.realname)).setText("周明");
		((TextView) edit.findViewById(R.id.position)).setText("副主任医师");
		((TextView) edit.findViewById(R.id.email)).setText("zhou@");
		edit.findViewById(R.id.update).performClick();
		assertEquals("邮箱格式错误", toast());
		assertNull(nextStarted());
		((TextView) edit.findViewById(R.id.email)).setText("zhou@example.com");
		edit.findViewById(R.id.update).performClick();
		// A valid save starts the settings screen, which shows the new name in textView2.
		Intent next = started();
		assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("周明", text(open(InstallActivity.class, next), R.id.textView2));
		JSONObject server = storedDoctor("13600000001");
		assertEquals("副主任医师", server.getString("dtrPosition"));
		assertEquals("zhou@example.com", server.getString("dtrEmail"));
		// The age the server keeps equals the one in the local currentDoctor, and reopening the
		// editor shows the same date. So a save round-trips the date unchanged.
		assertEquals(new JSONObject(SystemHelper.getString(app, "currentDoctor")).getString("dtrAge"), server.getString("dtrAge"));
		UpdateMyself again = openEditor();
		assertEquals("1975年03月02日", text(again, R.id.age));
		// saved while the IM sign-in has not gone through, the profile is still kept
		JMessageClient.logout();
		again.findViewById(R.id.update).performClick();
		assertEquals(InstallActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void cityAndHospitalPickersHandTheChoiceBack() throws Exception {
		signIn(doctor("13600000002", "吴医生")); // no address stored
		UpdateMyself edit = openEditor();
		// located in a municipality, its name is the city
		System.setProperty("baidu.location.province", "北京市");
		edit.clickDingwei(null);
		waitFor(() -> "北京".equals(text(edit, R.id.hospital_address)));
		System.clearProperty("baidu.location.province");
		assertEquals("2", SystemHelper.getString(app, "cityId"));
		// located in a city of a province
		UpdateMyself other = openEditor();
		// With both a province and a city set, the city 杭州市 is shown as 杭州 and "30" is stored
		// under cityId.
		System.setProperty("baidu.location.province", "浙江省");
		System.setProperty("baidu.location.city", "杭州市");
		other.clickDingwei(null);
		waitFor(() -> "杭州".equals(text(other, R.id.hospital_address)));
		System.clearProperty("baidu.location.province");
		System.clearProperty("baidu.location.city");
		assertEquals("30", SystemHelper.getString(app, "cityId"));
		// Back on the first editor, tapping the address opens the province and city picker.
		edit.findViewById(R.id.hospital_address).performClick();
		Intent ask = nextStarted();
		AddressActivity address = open(AddressActivity.class, ask);
		ExpandableListView provinces = (ExpandableListView) address.findViewById(R.id.address_message);
		// The picker lists 12 province groups.
		assertEquals(12, provinces.getExpandableListAdapter().getGroupCount());
		// Flat position 5 is the group 浙江, and clicking it expands that group. Positions 6 and 7
		// are then its first two cities, so (7, 1) picks the second one, 宁波.
		provinces.performItemClick(null, 5, 5); // 浙江
		provinces.performItemClick(null, 7, 1); // its second city
		assertTrue(address.isFinishing());
		// The picker's result is delivered to the editor by hand, using the intent the editor
		// started.
		shadowOf(edit).receiveResult(ask, Activity.RESULT_OK, shadowOf(address).getResultIntent());
		assertEquals("宁波", text(edit, R.id.hospital_address));
		edit.findViewById(R.id.hospital).performClick();
		ask = nextStarted();
		HospitalActivity hospital = open(HospitalActivity.class, ask);
		ListView list = (ListView) hospital.findViewById(R.id.message);
		// For 宁波 the hospital picker lists one hospital. A name typed into queries and confirmed
		// with sure is returned even though it is not in the list.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("宁波市第一医院", list.getAdapter().getItem(0));
		((TextView) hospital.findViewById(R.id.queries)).setText("宁波市妇儿医院");
		hospital.sure(null);
		shadowOf(edit).receiveResult(ask, Activity.RESULT_OK, shadowOf(hospital).getResultIntent());
		assertEquals("宁波市妇儿医院", text(edit, R.id.hospital));
	}

	@Test
	public void changedAvatarIsUploadedAndShownWhereAsked() throws Exception {
		// Marks external storage as mounted so the avatar screen can write its cropped file under
		// /sdcard.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		seed("13600000003", "郑医生");
		UpdateMyself edit = openEditor();
		edit.findViewById(R.id.changeHead).performClick();
		// left without a new picture, the editor's way back does not outlive that visit; a crop
		// app that hands back only a data URI gives no new picture
		ChangeHeadActivity left = open(ChangeHeadActivity.class, nextStarted());
		left.findViewById(R.id.btn_photos).performClick();
		// The first result answers the photo pick. The second answers the crop with only a data
		// URI and no "data" bitmap.
		shadowOf(left).receiveResult(nextStarted(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		shadowOf(left).receiveResult(nextStarted(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		left.findViewById(R.id.returnback).performClick();
		// Opened with an empty intent, the avatar screen ends at MyMessageActivity after an
		// upload.
		assertEquals(MyMessageActivity.class.getName(), upload(open(ChangeHeadActivity.class, new Intent())).getComponent().getClassName());
		edit.findViewById(R.id.changeHead).performClick();
		// Opened from the editor, the same flow returns to UpdateMyself.
		Intent back = upload(open(ChangeHeadActivity.class, nextStarted()));
		assertEquals(UpdateMyself.class.getName(), back.getComponent().getClassName());
		// The new head path stored locally must match the server's copy, and the file behind it
		// must be retrievable.
		String head = new JSONObject(SystemHelper.getString(app, "currentDoctor")).getString("dtrHeadProtiait");
		assertEquals(head, storedDoctor("13600000003").getString("dtrHeadProtiait"));
		assertTrue(request(head, null).length > 0);
		UpdateMyself shown = open(UpdateMyself.class, back);
		// A RoundedDrawable shows that the image loader's rounded displayer has drawn the avatar.
		waitFor(() -> ((ImageView) shown.findViewById(R.id.update_head)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// back in the settings, the avatar shows there too
		shown.findViewById(R.id.i1).performClick();
		InstallActivity settings = open(InstallActivity.class, nextStarted());
		waitFor(() -> ((ImageView) settings.findViewById(R.id.headImg)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
	}

	/** Picks, crops and uploads a new avatar; returns the screen opened next. */
	private Intent upload(ChangeHeadActivity change) throws Exception {
		change.findViewById(R.id.btn_photos).performClick();
		Intent pick = nextStarted();
		shadowOf(change).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// the host's crop app hands back the 150x150 picture
		Intent crop = nextStarted();
		// The second intent the screen starts must be the crop request.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop answer carries a 150x150 bitmap under "data".
		shadowOf(change).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		waitFor(() -> ((ImageView) change.findViewById(R.id.imageView)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		change.findViewById(R.id.uploadImage).performClick();
		return started();
	}

	@Test
	public void settingsShowAboutClearTheCacheAndGoBack() throws Exception {
		String id = seed("13600000004", "冯医生").getString("id");
		// 2048 bytes in the cache directory show as 2.00KB (2048 / 1024), and the label drops to
		// 0B after clearing.
		Files.write(new File(app.getCacheDir(), "page.tmp").toPath(), new byte[2048]);
		InstallActivity settings = open(InstallActivity.class, new Intent());
		assertEquals("冯医生", text(settings, R.id.textView2));
		assertEquals("清除缓存(2.00KB)", text(settings, R.id.tv04));
		settings.findViewById(R.id.clear).performClick();
		assertEquals("清除缓存(0B)", text(settings, R.id.tv04));
		// The about view shows the app's version, "1.0".
		settings.forour(null);
		assertEquals("1.0", text(settings, R.id.versionNum));
		// backInstall closes the about view, and back then starts MyMessageActivity with the
		// doctor's id.
		settings.backInstall(null);
		settings.back(null);
		Intent next = nextStarted();
		assertEquals(MyMessageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("doctorId"));
	}

	@Test
	public void feedbackIsStoredOnTheServer() throws Exception {
		String id = seed("13600000005", "陈医生").getString("id");
		InstallActivity settings = open(InstallActivity.class, new Intent());
		// feedback(null) shows the text box; sure posts the text with the doctor's id and starts
		// the settings screen again.
		settings.feedback(null);
		((TextView) settings.findViewById(R.id.optiontext)).setText("希望增加夜间模式");
		settings.findViewById(R.id.sure).performClick();
		assertEquals(InstallActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(1, server.feedback().size());
		assertEquals("希望增加夜间模式", server.feedback().get(0).get("feedbackContent"));
		assertEquals(id, server.feedback().get(0).get("doctorId"));
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		seed("13600000006", "褚医生");
		byte[] apk = "PK-new-app".getBytes("UTF-8");
		// A server version of 1.1 is newer than the app's 1.0, so the label turns to 版本可更新.
		server.setVersion("1.1");
		server.setApk(apk);
		InstallActivity settings = open(InstallActivity.class, new Intent());
		waitFor(() -> "版本可更新".equals(text(settings, R.id.versionInfo)));
		settings.upgrade(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "下载完成".equals(text(settings, R.id.versionInfo)));
		File file = new File(Environment.getExternalStorageDirectory(), "Download/IxnoNexAndroid1.1.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
	}

	@Test
	public void upToDateOrMissingApkIsSaidSo() throws Exception {
		seed("13600000007", "卫医生");
		server.setVersion("1.0");
		InstallActivity settings = open(InstallActivity.class, new Intent());
		// upgrade is called again on each poll because the check's answer arrives later. With the
		// server at 1.0 the toast reads 已是最新版.
		waitFor(() -> {
			settings.upgrade(null); // until the check has answered
			return "已是最新版".equals(toast());
		});
		// This test sets no apk for 1.2, so the download fails with 资源不存在 and the label stays
		// 版本可更新.
		server.setVersion("1.2");
		InstallActivity again = open(InstallActivity.class, new Intent());
		waitFor(() -> "版本可更新".equals(text(again, R.id.versionInfo)));
		again.upgrade(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "资源不存在".equals(toast()));
		assertEquals("版本可更新", text(again, R.id.versionInfo));
		// a server error, then a download cut off midway: neither is taken as downloaded
		int[] status = { 500 };
		// Port 0 on the loopback address picks any free port.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", ex -> {
			// The headers promise 100 bytes but only 10 are written before closing. With 500 this
			// is an error reply; with 200 it is a body cut short.
			ex.sendResponseHeaders(status[0], 100);
			ex.getResponseBody().write(new byte[10]);
			ex.close();
		});
		broken.start();
		// The app is pointed at the broken server and pointed back at the test server after the
		// loop.
		backend("127.0.0.1:" + broken.getAddress().getPort());
		for (int code : new int[] { 500, 200 }) {
			status[0] = code;
			// The toast is reset so each wait can only match the toast from the current attempt.
			ShadowToast.reset();
			again.upgrade(null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "资源不存在".equals(toast()));
		}
		broken.stop(0);
		backend("127.0.0.1:" + server.port());
		// A fresh settings screen still offers the update, so neither failed download was recorded
		// as done.
		InstallActivity reopened = open(InstallActivity.class, new Intent());
		waitFor(() -> "版本可更新".equals(text(reopened, R.id.versionInfo)));
	}

	@Test
	public void logOutForgetsTheDoctor() throws Exception {
		seed("13600000008", "蒋医生");
		InstallActivity settings = open(InstallActivity.class, new Intent());
		// Confirming exit starts the login screen, empties currentDoctor and leaves the IM client
		// with no user info.
		settings.exit(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("", SystemHelper.getString(app, "currentDoctor"));
		assertNull(JMessageClient.getMyInfo());
	}
}
