/*
 * Checks that a launch registers the install with the backend that StandIn controls and stores the
 * issued id as "customer_id". A second launch must keep that id. With the backend down, no id is
 * stored until a later launch succeeds.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh start registers this install once with the maker's backend and keeps its id. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MOTORFM_PRO_PREFS", 0);
	}

	/** Waits until the AsyncTasks started so far have run (they run one after another). */
	static void tasksDone() throws Exception {
		// A no-op task queued last on AsyncTask.SERIAL_EXECUTOR runs only after every earlier
		// task, so waiting on it waits for them; get throws TimeoutException after 20 s.
		FutureTask<Void> last = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(20, TimeUnit.SECONDS);
	}

	/** Whether the backend handed out the id. */
	static boolean issued(String id) throws Exception {
		// Wrapping in newlines forces a whole-line match, so id "12" is not found inside a line
		// "123"; an id on the last line counts only if the text ends with a newline.
		return ("\n" + StandIn.control("/backend/customers")).contains("\n" + id + "\n");
	}

	static void waitForId() throws Exception {
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getString("customer_id", null) != null;
			}
		});
	}

	@Test
	public void freshStartRegistersOnceAndKeepsTheId() throws Exception {
		AppStart.launch();
		waitForId();
		String id = prefs().getString("customer_id", null);
		assertTrue(issued(id));

		AppStart.launch();
		// The id is already stored, so waitForId would return at once; draining the task queue
		// lets any second registration finish before the id is compared.
		tasksDone();
		assertEquals(id, prefs().getString("customer_id", null));
	}

	@Test
	public void failedRegistrationIsRetriedOnTheNextFreshStart() throws Exception {
		StandIn.control("/down?service=backend");
		try {
			AppStart.launch();
			tasksDone();
			assertNull(prefs().getString("customer_id", null));
		} finally {
			// Restored in finally so that a failing assertion does not leave the backend down for
			// later tests.
			StandIn.control("/up?service=backend");
		}
		AppStart.launch();
		waitForId();
		assertTrue(issued(prefs().getString("customer_id", null)));
	}
}
