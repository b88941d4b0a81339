/*
 * Drives DoctorInfoActivity, the profile form shown after sign-up, and checks where a save leads
 * and what the backend stores. openNew registers a doctor and signs in with the returned data. It
 * then sets the isRegister flag and waits for the department spinner, since the form is only
 * usable once the spinner is filled. type and department fill fields, and storedDoctor reads the
 * server's record back. The location is fed in through system properties, which clearLocation
 * removes after each test so they cannot leak into the next one.
 */
package com.ixnonex.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.HospitalActivity;
import com.ixnonex.android.function.RecommendAttentionActivity;
import com.ixnonex.android.util.SystemHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Completing the profile after sign-up (DoctorInfoActivity) and the rules its save rests on. */
public class ProfileTest extends AppTestCase {
	/**
	 * Set by openNew, or assigned directly in the failure test. type and department act on
	 * whichever form it holds.
	 */
	private DoctorInfoActivity screen;

	@After
	public void clearLocation() {
		System.clearProperty("baidu.location.province");
		System.clearProperty("baidu.location.city");
	}

	/** A newly registered doctor, signed in as RegisterActivity leaves it, on the profile screen. */
	private void openNew(String phone, boolean isRegister) throws Exception {
		signIn(post("register", "dtrUsername", phone, "dtrPassword", "secret1").getJSONObject("data"));
		// False is stored as an empty string. A true flag sends a save to recommendations, and an
		// empty one sends it to the doctor's page.
		SystemHelper.saveString(app, "isRegister", isRegister ? "true" : "");
		screen = open(DoctorInfoActivity.class, new Intent());
		// The spinner's adapter is only set once the department list request finishes, so the test
		// waits for it.
		waitFor(() -> ((Spinner) screen.findViewById(R.id.department)).getAdapter() != null);
	}

	private void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private void department(String name) {
		Spinner spinner = (Spinner) screen.findViewById(R.id.department);
		// Selects by matching each item's text. If no item matches, the selection stays as it was;
		// if a name repeats, the last match wins.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (name.equals(spinner.getAdapter().getItem(i))) {
				spinner.setSelection(i);
			}
		}
	}


	@Test
	public void newDoctorCompletesProfileAndGoesToRecommendations() throws Exception {
		openNew("13700000001", true);
		type(R.id.realname, "李明");
		type(R.id.email, "liming@example.com");
		screen.findViewById(R.id.age).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so 4 is May and the saved date is 1980-05-06.
		picker.updateDate(1980, 4, 6);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		department("外科");
		// the city from the location service, then a hospital of that city from the picker
		System.setProperty("baidu.location.province", "广东");
		System.setProperty("baidu.location.city", "广州市");
		screen.clickDingwei(null);
		// Province 广东 with city 广州市 shows as 广州 in the address field, without the trailing 市.
		waitFor(() -> "广州".equals(((TextView) screen.findViewById(R.id.hospital_address)).getText().toString()));
		screen.findViewById(R.id.hospital).performClick();
		Intent ask = nextStarted();
		HospitalActivity hospitals = open(HospitalActivity.class, ask);
		ListView list = (ListView) hospitals.findViewById(R.id.message);
		// Clicks row 1 of the hospital list; that row's hospital, 广东省人民医院, is the one the server
		// ends up with.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The picker's result intent is passed back to the form by hand, using the same request
		// intent the form started.
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, shadowOf(hospitals).getResultIntent());
		type(R.id.position, "主任医师");
		type(R.id.signature, "仁心仁术");
		type(R.id.intro, "从事外科二十年");
		screen.findViewById(R.id.update).performClick();
		Intent next = started();
		assertEquals(RecommendAttentionActivity.class.getName(), next.getComponent().getClassName());
		JSONObject doctor = new JSONObject(SystemHelper.getString(app, "currentDoctor"));
		assertEquals("李明", doctor.getString("dtrName"));
		// doc holds the same id as the stored doctor.
		assertEquals(doctor.getString("id"), SystemHelper.getString(app, "doc"));
		// Saving clears the isRegister flag.
		assertEquals("", SystemHelper.getString(app, "isRegister"));
		JSONObject server = storedDoctor("13700000001");
		assertEquals("liming@example.com", server.getString("dtrEmail"));
		assertEquals("外科", server.getString("dtrDepartment"));
		assertEquals("广东省人民医院", server.getString("dtrHospital"));
		assertEquals("广州", server.getString("dtrAdress"));
		assertEquals("主任医师", server.getString("dtrPosition"));
		assertEquals("仁心仁术", server.getString("dtrSignature"));
		assertEquals("从事外科二十年", server.getString("dtrIntro"));
		// dtrAge is stored as epoch milliseconds. Formatting it in the default time zone gives
		// back the picked day.
		assertEquals("1980-05-06", new SimpleDateFormat("yyyy-MM-dd").format(new Date(server.getLong("dtrAge"))));
		// The IM nickname update is answered later, so the test polls for it.
		waitFor(() -> "李明".equals(JMessageClient.getMyInfo().getNickname()));
	}


	@Test
	public void badNameEmailDepartmentOrHospitalShowsToastAndSavesNothing() throws Exception {
		openNew("13700000002", false);
		// Each row holds a name, an email, a department, a hospital and the expected toast. Each
		// row breaks exactly one field, and the rows run in order on the same form.
		String[][] cases = { { "李明2", "li@ming.com", "外科", "协和医院", "姓名必须是中文或英文" },
				{ "", "li@ming.com", "外科", "协和医院", "姓名必填" }, { "李明", "a@b", "外科", "协和医院", "邮箱格式错误" },
				{ "李明", "li@ming.com", "-请选择-", "协和医院", "请选择科室" }, { "李明", "li@ming.com", "外科", "", "医院为必填" } };
		for (String[] c : cases) {
			type(R.id.realname, c[0]);
			type(R.id.email, c[1]);
			department(c[2]);
			type(R.id.hospital, c[3]);
			screen.findViewById(R.id.update).performClick();
			assertEquals(c[4], toast());
		}
		assertNull(nextStarted());
		// The name on the server is still JSON null, so none of the invalid saves went through.
		assertEquals(JSONObject.NULL, storedDoctor("13700000002").get("dtrName"));
		// put right, the profile of a signed-up doctor opens the doctor's page
		type(R.id.hospital, "协和医院");
		screen.findViewById(R.id.update).performClick();
		// isRegister is empty for this doctor, so the save opens the doctor's page instead of
		// recommendations.
		assertEquals(DoctorDetialActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("李明", storedDoctor("13700000002").getString("dtrName"));
	}

	@Test
	public void aFailedDepartmentListLeavesTheFormUsable() throws Exception {
		signIn(post("register", "dtrUsername", "13700000003", "dtrPassword", "secret1").getJSONObject("data"));
		// a server's error page opens the log-in and still fills the spinner
		rewrite("selquerydepartmentlist", body -> "<html>Internal Server Error</html>");
		Spinner fallback = (Spinner) open(DoctorInfoActivity.class, new Intent()).findViewById(R.id.department);
		// An unreadable reply opens the log-in screen, yet the spinner is still filled.
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		waitFor(() -> fallback.getAdapter() != null);
		// The app is pointed back at the test server before the server is stopped, so later
		// requests find nothing listening.
		backend("127.0.0.1:" + server.port());
		server.stop(); // the department list does not come
		screen = open(DoctorInfoActivity.class, new Intent());
		Spinner spinner = (Spinner) screen.findViewById(R.id.department);
		waitFor(() -> spinner.getAdapter() != null);
		// With no list, the spinner falls back to 其他 selected, and the save accepts that as a
		// department.
		assertEquals("其他", spinner.getSelectedItem());
		type(R.id.realname, "李明");
		type(R.id.hospital, "协和医院");
		// Earlier toasts are cleared so the poll below can only see the toast from this save.
		ShadowToast.reset();
		screen.findViewById(R.id.update).performClick();
		waitFor(() -> "请求服务失败,请检查网络".equals(toast()));
		assertNull(nextStarted());
	}
}
