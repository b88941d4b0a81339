/*
 * Base for the app's Robolectric tests. Before each test it starts a stub backend and writes that
 * address into the preference the app reads its server from; after each test it stops the server
 * and any proxy. Helpers seed data by calling the stub server's endpoints directly (post, request,
 * doctor, storedDoctor) and drive screens (open, signIn, nextStarted, started, footer, toast).
 * Replies come back on other threads while the main looper stays paused, so waitFor idles the
 * looper repeatedly until a condition holds, and started and most tests build on it. rewrite
 * inserts a proxy between app and stub so a test can alter replies.
 */
package com.ixnonex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.util.SystemHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Starts the stub backend and points the app at it through its own setting (SHARED_IP / URL_IP). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Started with port 0 for every test; its real port is read back through port() for each
	 * address built here.
	 */
	protected StubServer server;
	/**
	 * Set only by rewrite; while it is null the app talks to the stub server directly.
	 */
	private HttpServer proxy;
	protected Application app;

	@Before
	public void startServer() {
		server = StubServer.start(0);
		app = RuntimeEnvironment.getApplication();
		// Every test starts pointed at the stub server; backend and rewrite can repoint the app
		// later.
		backend("127.0.0.1:" + server.port());
	}

	/** Points the app at another backend address (host:port, optionally a path below it). */
	protected void backend(String address) {
		// commit writes synchronously, unlike apply, so the app's next request already sees the
		// new address.
		app.getSharedPreferences("SHARED_IP", Context.MODE_PRIVATE).edit().putString("URL_IP", address).commit();
	}

	/** Puts a proxy before the stub server that hands each reply to a path ending in `path` through `change`. */
	protected void rewrite(String path, UnaryOperator<String> change) throws IOException {
		// Port 0 lets the system pick a free loopback port, which is read back at the end to give
		// the app its address.
		proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", ex -> {
			// Forwards to the same path and query on the stub server.
			HttpURLConnection to = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openConnection();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// A request carrying a Content-Type is treated as having a body and is forwarded as a
			// POST with the same type; one without is sent as a GET.
			if (type != null) {
				to.setDoOutput(true);
				to.setRequestProperty("Content-Type", type);
				ex.getRequestBody().transferTo(to.getOutputStream());
			}
			byte[] reply = to.getInputStream().readAllBytes();
			// Matches only the end of the path, without the query, so every path ending in the
			// suffix is changed.
			if (ex.getRequestURI().getPath().endsWith(path)) {
				reply = change.apply(new String(reply, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
			// Only the body is carried back. The stub's headers are dropped and every reply goes
			// out with status 200.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		proxy.start();
		// From here on, the app's requests go through the proxy.
		backend("127.0.0.1:" + proxy.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop();
		if (proxy != null) {
			proxy.stop(0);
		}
	}

	/** Runs the main looper until the condition holds: replies arrive on loopj's threads. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second limit. Idling before each check runs callbacks that replies posted to the
		// main thread, and the 20 ms sleep gives the network threads time between checks.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Boolean.TRUE.equals treats a null from the condition as false instead of throwing.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Calls one of the stub server's endpoints directly, as the backend's own data entry. */
	protected JSONObject post(String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// keyValues alternate names and values. Values are URL-encoded and names are sent as
		// given, so ("id","7","a","b c") gives id=7&a=b+c. An odd count fails at keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(request(path, body.toString()), "UTF-8"));
	}

	protected byte[] request(String path, String body) throws Exception {
		// Always goes straight to the stub server under its /ixnonex/ context, bypassing any
		// proxy.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
				+ "/ixnonex/" + path).openConnection();
		// A null body makes a GET; any other body, even an empty one, makes a form POST.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}

	/** Registers a doctor with a complete profile and returns it. */
	protected JSONObject doctor(String phone, String name) throws Exception {
		// Registering yields only the id. The profile update then fills in name, hospital and
		// department, and its data is what tests sign in with.
		String id = post("register", "dtrUsername", phone, "dtrPassword", "secret1")
				.getJSONObject("data").getString("id");
		return post("update_doctorinfo", "id", id, "dtrName", name, "dtrHospital", "协和医院",
				"dtrDepartment", "内科").getJSONObject("data");
	}

	/** Stores the doctor as the signed-in one, as LoginActivity does. */
	protected void signIn(JSONObject doctor) {
		// The whole profile is stored as JSON under the key the app reads the current doctor from.
		SystemHelper.saveString(app, "currentDoctor", doctor.toString());
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume, so its views exist when this
		// returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected Intent nextStarted() {
		// Each call removes the intent it returns, so successive calls give different intents and
		// null once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The next screen started, waiting for it when it is started from a reply. */
	protected Intent started() throws Exception {
		// The one-element array lets the lambda keep the intent it removed, since that intent
		// cannot be fetched a second time.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** The doctor as the server keeps it, read through its login. */
	protected JSONObject storedDoctor(String phone) throws Exception {
		return post("login", "dtrUsername", phone, "dtrPassword", "secret1").getJSONObject("data").getJSONObject("doctor");
	}

	/** The words under a list's rows (AutoListView's footer, its last item). */
	protected static String footer(ListView list) {
		// The footer is the adapter's last item; its view is built fresh, with no old view passed
		// in for reuse.
		return list.getAdapter() == null ? null : ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.auto_footer_text)).getText().toString();
	}

	protected String toast() {
		// Idles first so that toasts posted from callbacks are shown before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}
}
