/*
 * Opens the launch screen against the stub server and advances three seconds of main-looper time
 * so delayed starts fire. It then prints and checks the screen it moves on to.
 */
package com.ixnonex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixnonex.android.main.MixActivity;
import com.ixnonex.android.main.OpenApp;

import java.time.Duration;

import org.junit.Test;

/** The start: mvn -q test -Dtest=StartApp launches OpenApp against the stub server and prints the screen it opens. */
public class StartApp extends AppTestCase {
	@Test
	public void start() {
		open(OpenApp.class, new Intent());
		// idleFor advances the paused clock, so posts delayed by up to three seconds run without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = nextStarted();
		System.out.println("stub server on 127.0.0.1:" + server.port() + ", opened " + next.getComponent().getClassName());
		assertEquals(MixActivity.class.getName(), next.getComponent().getClassName());
	}
}
