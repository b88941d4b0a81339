/*
 * Signs a doctor in, seeds a submitted article and stores it as the current one, then opens every
 * activity the manifest lists. Each is opened with an intent carrying every extra any screen
 * reads, and the test fails with the screen's class name when one throws while opening.
 */
package com.ixnonex.android;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;

/** Every screen the manifest declares opens with its layout, views and resources. */
public class ScreensTest extends AppTestCase {
	@Test
	@SuppressWarnings("unchecked")
	public void everyDeclaredActivityOpens() throws Exception {
		JSONObject doctor = doctor("13800000001", "李医生");
		signIn(doctor);
		String id = doctor.getString("id");
		JSONObject article = post("insert", "title", "标题", "content", "正文", "doctor.id", id, "isSubmit", "1")
				.getJSONObject("data");
		// The article goes into the same preferences the app reads the current article from, for
		// screens that use that instead of an extra.
		app.getSharedPreferences("ixnonex", 0).edit().putString("currentArticle", article.toString())
				.putString("currentArticleId", article.getString("id")).commit();
		ActivityInfo[] screens = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo screen : screens) {
			// A fresh intent for each screen, so one screen cannot alter the extras another
			// receives.
			Intent intent = new Intent().putExtra("doctorId", id).putExtra("articleId", article.getString("id"))
					.putExtra("targetID", "13800000001").putExtra("isGroup", false);
			// Catching Throwable turns errors such as a missing resource into a failure that names
			// the screen.
			try {
				assertNotNull(open((Class<? extends Activity>) Class.forName(screen.name), intent).getWindow()
						.getDecorView());
			} catch (Throwable e) {
				throw new AssertionError(screen.name + " does not open", e);
			}
		}
	}
}
