/*
 * Drives ChannelManager after MainActivity's onCreate has initialised it. Results are read from
 * EngineStub.messages for what reaches the engine and from ShadowLog for what is logged under a
 * tag. start clears both, so output from start-up never counts.
 */
package com.veldavia.gcld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.cynolor.gcldtw.MainActivity;
import com.veldavia.gcld.channel.ChannelManager;

import engine.EngineStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Login, share, events and player info through ChannelManager as the start sets it up. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
	private Activity activity;
	private final ChannelManager channel = ChannelManager.getInstance();

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		ShadowLog.clear();
		EngineStub.messages.clear();
	}

	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		// Collects only the message text of each entry logged under the tag, in logging order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void loginAndLogoutReachTheEngine() {
		channel.login();
		channel.login();
		channel.logout();
		List<Map<String, Object>> messages = EngineStub.messages;
		assertEquals(3, messages.size());
		Map<String, Object> first = messages.get(0), second = messages.get(1);
		assertEquals("login", first.get("method"));
		// The uid is derived from the device, so both logins share it, while each login gets a
		// fresh token.
		assertTrue(((String) first.get("uid")).startsWith("guest_"));
		assertEquals(first.get("uid"), second.get("uid"));
		assertNotEquals(first.get("token"), second.get("token"));
		assertEquals("logout", messages.get(2).get("method"));
	}

	@Test
	public void shareLinkOpensTheShareSheetWithTheLink() {
		channel.shareLink("Castle", "caption", "Join me", "https://game.example/invite", "https://game.example/p.png");
		// The share starts a chooser that wraps the ACTION_SEND intent; the inner intent holds the
		// subject and text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Castle", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://game.example/invite"));
	}

	@Test
	public void destroyedSdkSignsNobodyIn() {
		// destorySDK releases the SDK's listener, so the later login produces no engine message.
		channel.destorySDK();
		channel.login();
		assertEquals(0, EngineStub.messages.size());
	}

	@Test
	public void transformSendsKnownMethodsToAppsFlyer() throws Exception {
		// With debug logging on, AppsFlyer logs each event it sends, which is how the events are
		// observed here.
		AppsFlyerLib.getInstance().setDebugLog(true);
		channel.transform("method", "userLogin");
		channel.transform("method", "registerUser");
		channel.transform("method", "tutorial_complete");
		channel.transform("level", "7");
		List<String> expected = List.of("af_complete_registration", "af_login", "af_tutorial_completion");
		// AppsFlyer sends on its own thread: wait a bounded time for the three events.
		List<String> sent = new ArrayList<>();
		// Polls every 50 ms for up to 100 rounds, about five seconds. The list is rebuilt each
		// round because the log only grows.
		for (int i = 0; i < 100 && sent.size() < expected.size(); i++) {
			Thread.sleep(50);
			sent.clear();
			for (String msg : logged("AppsFlyer_4.8.13")) {
				if (msg.contains("sendTrackingWithEvent: af_")) {
					// Keeps the text after the first colon and space, which is the event name.
					sent.add(msg.substring(msg.indexOf(": ") + 2));
				}
			}
		}
		// Sorted because the order in which the events are sent is not fixed.
		Collections.sort(sent);
		assertEquals(expected, sent);
		// The level key produces no AppsFlyer event, only this ChannelManager log line.
		assertEquals(List.of("key is level, value is 7"), logged("ChannelManager"));
	}

	@Test
	public void updatePlayerInfoSetsAppsFlyerCustomerId() {
		channel.updatePlayerInfo("u1001", "p7", "12", "Knight", "s3");
		// The uid argument becomes AppsFlyer's customer user id; the five arguments are also
		// logged, joined by spaces.
		assertEquals("u1001", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
		assertEquals(List.of("u1001 p7 12 Knight s3"), logged("ChannelManager"));
	}

	@Test
	public void payWithSdkIdLogsOnlyWholeOrdersOfSdkOne() {
		// Of these three orders only the first is logged under TW_PAY: the second lacks itemId and
		// the third uses sdk id 2.
		channel.payWithSdkId("1", "u", "p", "n", "s", "{\"itemId\":3,\"orderId\":\"o-9\",\"private_data\":\"x\"}");
		channel.payWithSdkId("1", "u", "p", "n", "s", "{\"orderId\":\"o-10\",\"private_data\":\"y\"}");
		channel.payWithSdkId("2", "u", "p", "n", "s", "{\"itemId\":3,\"orderId\":\"o-11\",\"private_data\":\"z\"}");
		assertEquals(List.of("orderId: o-9", "privateData: x"), logged("TW_PAY"));
	}

	@Test
	public void channelIdIsFixed() {
		assertEquals("and_gcmars", channel.getChannelId());
	}
}
