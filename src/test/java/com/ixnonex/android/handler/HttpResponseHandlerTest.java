/*
 * Feeds an HttpResponseHandler subclass hand-built HTTP replies and checks which of its two
 * callbacks, success or error, receives the parsed JSON. The anonymous callbacks only write the
 * succeeded and failed fields, and the tests reset those fields to tell a new call from the one
 * before. reply() builds a new handler around the current context field on every call, so changing
 * context between replies changes the handler that the next reply reaches.
 */
package com.ixnonex.android.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseHandlerTest {
	private JSONObject succeeded;
	private JSONObject failed;
	private Context context = RuntimeEnvironment.getApplication();

	private void reply(String body) throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(body, "UTF-8"));
		// sendResponseMessage is called directly on a handler built just now. The handler
		// therefore uses whatever context the test holds at this moment.
		handler().sendResponseMessage(response);
	}

	private HttpResponseHandler handler() {
		return new HttpResponseHandler(context, null) {
			@Override
			public void success(JSONObject result) {
				succeeded = result;
			}

			@Override
			public void error(JSONObject result) {
				failed = result;
			}
		};
	}

	@Test
	public void successAndErrorFollowTheSuccessFlag() throws Exception {
		reply("{\"success\":true,\"result\":\"success\",\"data\":{\"id\":3}}");
		assertEquals(3, succeeded.getJSONObject("data").getInt("id"));
		assertNull(failed);

		// This is cleared so that the assertNull below proves the failure reply never reached
		// success.
		succeeded = null;
		reply("{\"success\":false,\"result\":\"密码错误\"}");
		assertNull(succeeded);
		assertEquals("密码错误", failed.getString("result"));
	}

	@Test
	public void aTransportFailureOrAnUnreadableBodyEndsInError() throws Exception {
		// failed is preset to a non-null object. A null afterwards then proves that error was
		// called with null, rather than not called at all.
		failed = new JSONObject();
		handler().sendFailureMessage(0, null, null, new java.io.IOException("refused"));
		assertNull(succeeded);
		assertNull(failed);

		failed = new JSONObject();
		reply("<html>502 Bad Gateway</html>");
		assertNull(succeeded);
		assertNull(failed);

		failed = new JSONObject();
		// The last case runs with an Activity as the context. A body that has a result but no
		// success flag still ends in error(null).
		context = Robolectric.buildActivity(Activity.class).setup().get();
		reply("{\"result\":\"Error: session\"}");
		assertNull(succeeded);
		assertNull(failed);
	}
}
