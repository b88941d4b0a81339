/*
 * Runs the account screens end to end under Robolectric, through helpers inherited from
 * AppTestCase. It covers the splash and visitor screens, log-in, sign-up with an SMS code and the
 * terms box, and password reset. Each test fills views and clicks them, then checks the intent
 * started next, the toast text, what SystemHelper stored and the backend's own replies, read
 * through post. The SMS and IM SDKs keep static state, so every test clears it first. SMS codes
 * are read back from log lines under the SMSSDK tag.
 */
package com.ixnonex.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.smssdk.SMSSDK;

import com.ixnonex.android.AppTestCase;
import com.ixnonex.android.R;
import com.ixnonex.android.function.FirstActivity;
import com.ixnonex.android.function.ForgetPasswordActivity;
import com.ixnonex.android.util.SystemHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: the visitor screen, log in, sign up with the terms, reset a password. */
public class AccountTest extends AppTestCase {
	/** The SMS and IM stand-ins keep their listeners and signed-in user across tests. */
	@Before
	public void resetStandIns() {
		SMSSDK.unregisterAllEventHandler();
		JMessageClient.logout();
	}

	@Test
	public void visitorScreenLeadsToLogInAndSignUp() {
		// the splash is full screen, and left within its 3 seconds it opens nothing
		ActivityController<OpenApp> left = Robolectric.buildActivity(OpenApp.class).setup();
		// FLAG_FULLSCREEN is one bit of the window flags, so a non-zero AND shows the bit is set
		// whatever other flags are on.
		assertTrue((left.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		left.pause().stop().destroy();
		// Advancing the main looper by the full delay runs anything the splash posted. A null next
		// intent therefore shows that destroying the splash dropped its pending start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(nextStarted());
		open(OpenApp.class, null);
		// A splash that is left running opens MixActivity once the same 3 seconds pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertStarted(MixActivity.class, nextStarted());
		open(MixActivity.class, null).toLogin(null);
		assertStarted(LoginActivity.class, nextStarted());
		open(MixActivity.class, null).toRegister(null);
		assertStarted(RegisterActivity.class, nextStarted());
	}

	@Test
	public void logInStoresTheDoctorAndOpensHome() throws Exception {
		doctor("13800000401", "王医生");
		logIn("13800000401", "secret1");
		assertStarted(FirstActivity.class, started());
		// currentDoctor holds the doctor as a JSON string, so it is parsed back to read dtrName.
		assertEquals("王医生", new JSONObject(SystemHelper.getString(app, "currentDoctor")).getString("dtrName"));
	}

	@Test
	public void logInChecksFieldsShowsTheServersReasonAndRoutesAnIncompleteProfile() throws Exception {
		// This account is registered on the backend only, with no profile. A correct log-in
		// therefore routes to DoctorInfoActivity instead of home.
		post("register", "dtrUsername", "13800000402", "dtrPassword", "secret1");
		logIn("", "secret1");
		assertEquals("账号不能为空", toast());
		// A password of only a space counts as empty, so the check ignores whitespace.
		logIn("13800000402", " ");
		assertEquals("密码不能为空", toast());
		// The field checks refuse the input before any dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());

		LoginActivity screen = logIn("13800000402", "wrong1");
		// The server's reason arrives asynchronously, so the test polls until the toast shows it.
		waitFor(() -> "密码错误".equals(toast()));
		assertNull(nextStarted());
		// A refused log-in keeps the screen open for another try.
		assertFalse(screen.isFinishing());

		logIn("13800000402", "secret1");
		assertStarted(DoctorInfoActivity.class, started());
		// screen is the earlier LoginActivity, which is still alive. Its forgot-password and back
		// buttons can therefore be clicked after the later log-in has left it.
		screen.findViewById(R.id.update_password).performClick();
		assertStarted(ForgetPasswordActivity.class, nextStarted());
		screen.findViewById(R.id.button_back).performClick();
		assertStarted(MixActivity.class, nextStarted());
	}

	@Test
	public void signUpCreatesTheAccountSignsIntoImAndOpensTheProfile() throws Exception {
		RegisterActivity screen = open(RegisterActivity.class, null);
		text(screen, R.id.username, "13800000403");
		TextView getCode = screen.findViewById(R.id.get_msg);
		getCode.performClick();
		// The code button becomes a countdown that starts at 30, and it cannot be clicked while
		// the countdown runs.
		assertEquals("重新发送(30)", getCode.getText().toString());
		assertFalse(getCode.isClickable());
		((CheckBox) screen.findViewById(R.id.cb)).setChecked(true);
		// a wrong code first: only the later submit's password counts
		text(screen, R.id.check_msg, "wrong");
		text(screen, R.id.password, "first12");
		screen.findViewById(R.id.register).performClick();
		waitFor(() -> "验证码错误！".equals(toast()));
		text(screen, R.id.check_msg, smsCode());
		text(screen, R.id.password, "secret1");
		screen.findViewById(R.id.register).performClick();
		// The second submit, with the right code and secret1, signs up and opens the profile form.
		assertStarted(DoctorInfoActivity.class, started());
		assertEquals("13800000403", new JSONObject(SystemHelper.getString(app, "currentDoctor")).getString("dtrUsername"));
		// The string "true" here is what later makes a profile save lead to recommendations, as
		// ProfileTest shows.
		assertEquals("true", SystemHelper.getString(app, "isRegister"));
		// The IM sign-in finishes through a callback posted later, so the test polls for it.
		waitFor(() -> JMessageClient.getMyInfo() != null && "13800000403".equals(JMessageClient.getMyInfo().getUserName()));
		// A successful log-in with secret1 proves the server kept the second submit's password and
		// not first12.
		assertEquals("success", post("login", "dtrUsername", "13800000403", "dtrPassword", "secret1").getString("result"));
		toast();
		assertFalse(ShadowToast.showedToast("该手机号已注册")); // no second sign-up went out
	}

	@Test
	public void signUpRefusesATakenPhoneAShortPasswordUntickedTermsAndLinksTheTerms() throws Exception {
		// The phone is registered beforehand, so asking for a code checks the phone against the
		// server and refuses it.
		post("register", "dtrUsername", "13800000404", "dtrPassword", "secret1");
		RegisterActivity screen = open(RegisterActivity.class, null);
		text(screen, R.id.username, "13800000404");
		screen.findViewById(R.id.get_msg).performClick();
		assertEquals("该手机号已注册", toast());
		// a reply that is not the server's (a proxy's error page) ends the wait too
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", ex -> {
			byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
			ex.sendResponseHeaders(502, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		proxy.start();
		// The app points at the proxy only for the one request below, and is then pointed back at
		// the test server.
		backend("127.0.0.1:" + proxy.getAddress().getPort());
		text(screen, R.id.username, "13800000407");
		screen.findViewById(R.id.get_msg).performClick();
		proxy.stop(0);
		backend("127.0.0.1:" + server.port());
		// The button keeps its label, so no countdown started. The empty SMSSDK log shows that no
		// code was sent.
		assertEquals("获取验证码", ((TextView) screen.findViewById(R.id.get_msg)).getText().toString());
		assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());

		text(screen, R.id.username, "13800000405");
		text(screen, R.id.check_msg, "1234");
		text(screen, R.id.password, "secret1");
		screen.findViewById(R.id.register).performClick();
		// The terms box is checked before the password length.
		assertEquals("请先同意服务条款", toast());
		((CheckBox) screen.findViewById(R.id.cb)).setChecked(true);
		text(screen, R.id.password, "abc12");
		screen.findViewById(R.id.register).performClick();
		// abc12 has 5 characters, one below the minimum of 6.
		assertEquals("请输入至少6位，至多12位的密码", toast());
		assertNull(nextStarted());
		// The account still does not exist, so neither refused sign-up reached the server.
		assertEquals("该用户不存在", post("login", "dtrUsername", "13800000405", "dtrPassword", "abc12").getString("result"));

		screen.findViewById(R.id.agree).performClick();
		Intent terms = nextStarted();
		assertStarted(ServiceActivity.class, terms);
		// The terms page loads a file bundled in the app's assets into the WebView.
		WebView page = open(ServiceActivity.class, terms).findViewById(R.id.webView);
		assertEquals("file:///android_asset/login.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void resetPasswordLetsTheNewPasswordLogInAndNotTheOld() throws Exception {
		doctor("13800000406", "李医生");
		ForgetPasswordActivity screen = open(ForgetPasswordActivity.class, null);
		text(screen, R.id.username, "13800000406");
		screen.findViewById(R.id.id_getPassword).performClick();
		text(screen, R.id.id_identifying, smsCode());
		// a too short password is refused before the code is spent
		text(screen, R.id.textView1, "abc");
		screen.findViewById(R.id.id_find_password).performClick();
		assertEquals("请输入至少6位，至多12位的密码", toast());
		Thread.sleep(300); // an SMS event, had the code been submitted, reaches its listeners before the retry
		text(screen, R.id.textView1, "newpass1");
		screen.findViewById(R.id.id_find_password).performClick();
		// A successful reset goes back to the log-in screen.
		assertStarted(LoginActivity.class, started());

		logIn("13800000406", "secret1");
		// After the reset, the old password is refused.
		waitFor(() -> "密码错误".equals(toast()));
		logIn("13800000406", "newpass1");
		assertStarted(FirstActivity.class, started());
	}

	/**
	 * Each call opens a new LoginActivity and returns it, so a test can check it or click it
	 * later.
	 */
	private LoginActivity logIn(String phone, String password) {
		LoginActivity screen = open(LoginActivity.class, null);
		text(screen, R.id.username, phone);
		text(screen, R.id.password, password);
		screen.findViewById(R.id.login).performClick();
		return screen;
	}

	private static void text(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/** The code the SMS stand-in sent, as the text message brings it. */
	private String smsCode() {
		// Idling first lets a code send that was posted to the main thread log its line before the
		// log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
		// The newest SMSSDK line is taken, and its last 4 characters are the code; a line ending
		// in "1234" gives "1234". This assumes the code is 4 characters long.
		String line = logs.get(logs.size() - 1).msg;
		return line.substring(line.length() - 4);
	}


	private static void assertStarted(Class<?> screen, Intent intent) {
		// Only the class name of the intent's component is compared, so extras and flags are not
		// checked.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}
}
