/*
 * Helpers shared by the test classes: waitFor polls a condition while draining the main looper,
 * and control fetches a text answer over HTTP for the tests' setup and read-backs.
 */
package de.fenvomex.motorfm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** What the tests share: waiting on the app's background work and talking to the stand-ins. */
public final class StandIn {

	private StandIn() {
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds with a 50 ms sleep give the 20 second limit; the looper is idled before every
		// check so results posted from background work are applied.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		// An AssertionError makes JUnit report the timeout as a failed test.
		throw new AssertionError("timed out");
	}

	/** GET http://stubs.example + path (ping, down, up, read-backs), the answer's text. */
	public static String control(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://stubs.example" + path).openConnection();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
			// Every line, the last one included, ends with a newline, which the callers split on.
			for (String line; (line = r.readLine()) != null;) sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
