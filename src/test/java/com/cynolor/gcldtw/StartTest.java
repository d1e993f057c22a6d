/*
 * Starts whatever activity the manifest marks as launcher and checks what it sets up. These are
 * PlatformManager's activity, the Facebook SDK with the facebook_app_id resource, and a channel
 * whose login reaches the engine only until the activity is destroyed.
 */
package com.cynolor.gcldtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.veldavia.common.platform.PlatformManager;
import com.veldavia.gcld.channel.ChannelManager;

import engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Android launches the manifest's launcher Activity, which joins the program up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsTheChannelAndEndsItOnDestroy() throws Exception {
		// EngineStub.messages is static and outlives each test, so it is emptied first.
		EngineStub.messages.clear();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume, so onCreate has run before the checks.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup();

		assertSame(controller.get(), PlatformManager.getInstance().getActivity());
		assertTrue(FacebookSdk.isInitialized());
		assertEquals(app.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());

		ChannelManager.getInstance().login();
		assertEquals("login", EngineStub.messages.get(0).get("method"));

		controller.destroy();
		// After destroy, login sends nothing, so the count stays at the single earlier message.
		ChannelManager.getInstance().login();
		assertEquals(1, EngineStub.messages.size());
	}
}
