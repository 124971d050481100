/*
 * Runs Pricepoints against a local HTTP server started by PayHost, pointing the teldelor.host
 * system property at it before each test and stopping the server and clearing the property after.
 * Each test builds a Pricepoints, waits on a one-slot queue for the JSON its listener delivers,
 * and checks one outcome: price points for a known vendor, an HTTP error, or a network error.
 */
package biz.teldelor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PayHost;

@RunWith(RobolectricTestRunner.class)
public class PricepointsTest {

	private HttpServer host;

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startHost() throws Exception {
		// Port 0 lets the OS pick a free port, read back from the server address to build the host
		// URL.
		host = PayHost.start(0);
		System.setProperty("teldelor.host", "http://localhost:" + host.getAddress().getPort());
	}

	@After
	public void stopHost() {
		host.stop(0);
		// Cleared so a host set here, or by the network-error test, does not reach other tests.
		System.clearProperty("teldelor.host");
	}

	private JSONObject fetch(String appId) throws Exception {
		BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<>(1);
		new Pricepoints(appId, context, answers::add).getPricePoints();
		// The listener may run on another thread; polling with a 20-second limit turns a listener
		// that never fires into a clear failure instead of a hang or a null.
		JSONObject answer = answers.poll(20, TimeUnit.SECONDS);
		if (answer == null)
			throw new AssertionError("the listener was not called");
		return answer;
	}

	@Test
	public void knownVendorGetsItsOperatorsPricePoints() throws Exception {
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimOperator("65501");

		JSONObject answer = fetch("demo-app");

		assertEquals("ok", answer.getString("status"));
		// PayHost returns only this vendor's rows for the operator set above; the assertions
		// expect two, the second at 10.00.
		assertEquals(2, answer.getJSONArray("pricepoints").length());
		assertEquals("10.00", answer.getJSONArray("pricepoints").getJSONObject(1).getString("amount"));
		assertEquals("65501", answer.getJSONArray("pricepoints").getJSONObject(1).getString("operator"));
	}

	@Test
	public void unknownVendorGetsHttpError() throws Exception {
		// PayHost answers an unknown vendor with 404 and its own JSON body, yet the listener gets
		// a message built from the status code instead of that body.
		assertEquals("{\"status\":\"error\",\"message\":\"http error 404\"}", fetch("nobody").toString());
	}

	@Test
	public void hostWhereNothingListensGetsNetworkError() throws Exception {
		int port;
		// Opening then closing a socket on port 0 yields a port that was free a moment ago, so
		// nothing should be listening there when Pricepoints connects.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("teldelor.host", "http://localhost:" + port);

		assertEquals("network error", fetch("demo-app").getString("message"));
	}
}
