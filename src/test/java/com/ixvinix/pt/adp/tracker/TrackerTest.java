/*
 * Exercises Tracker's goal reports against a local HTTP server that records each request line and
 * answers with the status field's value. setUp runs AsyncTasks inline and initialises Tracker with
 * app id app42, so each report completes inside report() once the main looper is idled.
 */
package com.ixvinix.pt.adp.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The tracking server is a local HTTP server reached through the http proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	private static final String ANDROID_ID = "4f3a9c2b7d1e6a50";
	private final List<String> requests = new ArrayList<>();
	private int status = 200;
	private HttpServer server;
	private String proxyPort;
	private Context context;
	private SharedPreferences counts;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the chosen one is written into http.proxyPort
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		// Running AsyncTasks on the calling thread makes the request finish within reportGoal.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		counts = context.getSharedPreferences("_tracker_tamedia", Context.MODE_PRIVATE);
		Tracker.getInstance().init(context, "app42");
	}

	@After
	public void tearDown() {
		System.setProperty("http.proxyPort", proxyPort);
		server.stop(0);
	}

	private void report(String goal) {
		Tracker.getInstance().reportGoal(goal);
		// Runs pending main-looper work, so anything the task posted back has run before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void countIsClearedOnlyWhenTheServerAnswers200() throws Exception {
		// %032x pads the hex digest to 32 digits. BigInteger drops leading zeros, so a digest
		// starting with byte 0x0a would otherwise print as 31 digits.
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(ANDROID_ID.getBytes())));

		report("level_5");
		assertEquals("GET http://track.adtracker.example/rtracker/g/b?pid=app42&gname=level_5&s="
				+ md5, requests.get(0));
		assertFalse(counts.contains("level_5"));

		// Each answer other than 200 adds one to the goal's stored count: two failures leave 2.
		status = 500;
		report("level_5");
		report("level_5");
		assertEquals(2, counts.getInt("level_5", 0));
	}

	@Test
	public void emptyGoalOrApplicationIdIsRefused() {
		report("");
		Tracker.getInstance().init(context, "");
		report("level_5");
		assertEquals(0, requests.size());
		assertEquals(0, counts.getAll().size());
	}

	@Test
	public void goalIsSentAfterTheCallersContextIsCollected() throws Exception {
		List<Runnable> queued = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		WeakReference<Context> caller = reportFromShortLivedContext("level_5");
		// Up to 100 collections, 10 ms apart, about one second in all; the loop stops as soon as
		// the context is gone.
		for (int i = 0; i < 100 && caller.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(caller.get());

		// The queued tasks run only now, after the caller's context is gone; the goal must still
		// be sent and its count left cleared.
		queued.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, requests.size());
		assertFalse(counts.contains("level_5"));
	}

	private WeakReference<Context> reportFromShortLivedContext(String goal) {
		// Created and referenced only inside this method, so nothing on the test's stack keeps the
		// context reachable once it returns.
		Context caller = new ContextWrapper(context);
		Tracker.getInstance().init(caller, "app42");
		Tracker.getInstance().reportGoal(goal);
		return new WeakReference<>(caller);
	}
}
