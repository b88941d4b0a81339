/*
 * Checks SystemHelper's stored-value helpers on their own. getObject binds stored JSON to the
 * template's class and falls back to the template; saveObject writes unset fields; getString
 * returns a default for missing keys; and setpath stores and clears a path. It also checks that
 * ActivityUtil.showToast leaves no thread still running its code.
 */
package com.ixnonex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnonex.android.model.EbDoctorInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void getObjectBindsTheServersDoctorAndFallsBackToTheTemplate() {
		EbDoctorInfo template = new EbDoctorInfo();
		// With nothing stored, or with a value that is not JSON, getObject returns the template
		// object itself.
		assertSame(template, SystemHelper.getObject(context, "currentDoctor", template));
		SystemHelper.saveString(context, "currentDoctor", "not json");
		assertSame(template, SystemHelper.getObject(context, "currentDoctor", template));

		SystemHelper.saveString(context, "currentDoctor",
				"{\"id\":7,\"dtrName\":\"王医生\",\"dtrAge\":631152000000,\"unknown\":\"x\"}");
		EbDoctorInfo doctor = (EbDoctorInfo) SystemHelper.getObject(context, "currentDoctor", template);
		assertEquals(Integer.valueOf(7), doctor.getId());
		assertEquals("王医生", doctor.getDtrName());
		assertEquals("631152000000", doctor.getDtrAge());
		// getDoctorId reads the stored doctor's id and returns it as a string.
		assertEquals("7", SystemHelper.getDoctorId(context));
		// With a null template, getObject returns the raw stored string.
		assertEquals(SystemHelper.getString(context, "currentDoctor"),
				SystemHelper.getObject(context, "currentDoctor", null));
	}

	@Test
	public void saveObjectKeepsTheKeysOfEmptyFields() throws Exception {
		EbDoctorInfo doctor = new EbDoctorInfo();
		doctor.setDtrHeadProtiait("upload/head.png");
		SystemHelper.saveObject(context, "currentDoctor", doctor);
		JSONObject stored = new JSONObject(SystemHelper.getString(context, "currentDoctor"));
		assertEquals("upload/head.png", stored.getString("dtrHeadProtiait"));
		// A field that was never set is written as a key with JSON null, not left out.
		assertEquals(JSONObject.NULL, stored.get("dtrName"));
	}

	@Test
	public void showToastLeavesNoThreadBehind() throws Exception {
		new ActivityUtil(context).showToast("请求服务失败,请检查网络");
		// Polls at most 100 times, 20 ms apart (about 2 seconds), idling the main looper on each
		// pass, because the toast is posted and does not show at once.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("请求服务失败,请检查网络", ShadowToast.getTextOfLatestToast());
		// Class names are matched by prefix, so inner classes of ActivityUtil count too. None of
		// them may still be on any live thread's stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				assertFalse(frame.getClassName().startsWith(ActivityUtil.class.getName()));
			}
		}
	}

	@Test
	public void getStringGivesEmptyForAnAbsentKeyAndSetpathNullClears() {
		// A key that was never saved gives an empty string, not null.
		assertEquals("", SystemHelper.getString(context, "never.saved"));
		assertEquals("", SystemHelper.getDoctorId(context));
		SystemHelper.setpath(context, "/sdcard/shot.png");
		assertEquals("/sdcard/shot.png", SystemHelper.getString(context, SystemConstant.path));
		// Passing null clears the path, which then reads back as an empty string.
		SystemHelper.setpath(context, null);
		assertEquals("", SystemHelper.getString(context, SystemConstant.path));
	}
}
