/*
 * Checks Device's identifiers against values set through Robolectric: the IMEI on the
 * TelephonyManager shadow and ANDROID_ID in secure settings. Device keeps its results in static
 * fields, so each test clears them first and the values set here take effect.
 */
package com.veldavia.common.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cynolor.gcldtw.MainActivity;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Device ids and info on the activity that the start registers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private static final String IMEI = "356938035643809";
	private static final String ANDROID_ID = "4f3a9c2b7d1e6a50";
	private Activity activity;
	private TelephonyManager tm;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Clearing all four caches stops one test's result from leaking into the next.
		for (String cache : new String[] { "uuid", "ids", "deviceInfo", "astid" }) {
			ReflectionHelpers.setStaticField(Device.class, cache, null);
		}
	}

	private void device(String imei, String androidId) {
		shadowOf(tm).setDeviceId(imei);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/** Both overloads, each from an empty cache. */
	private void assertUdid(String expected) {
		// The first overload's answer would otherwise be cached and returned to the second
		// unchanged.
		ReflectionHelpers.setStaticField(Device.class, "uuid", null);
		assertEquals(expected, Device.getUDID("1.0"));
		ReflectionHelpers.setStaticField(Device.class, "uuid", null);
		assertEquals(expected, Device.getUDID(activity, "1.0"));
	}

	private static String nameUuid(String s) {
		return UUID.nameUUIDFromBytes(s.getBytes()).toString();
	}

	@Test
	public void udidPrefersImeiThenAndroidIdThenWifiMac() {
		device(IMEI, ANDROID_ID);
		assertUdid(IMEI);
		device(null, ANDROID_ID);
		// Without an IMEI, the UDID is the name-based UUID of ANDROID_ID.
		assertUdid(nameUuid(ANDROID_ID));
		String mac = nameUuid("02:00:00:00:00:00");
		// With this ANDROID_ID, as with none at all, the UDID falls back to the name-based UUID of
		// the MAC string above.
		device(null, "9774d56d682e549c");
		assertUdid(mac);
		device(null, null);
		assertUdid(mac);
	}

	@Test
	public void idsJoinImeiUuidAndAndroidId() {
		device(IMEI, ANDROID_ID);
		assertEquals(IMEI + "|" + nameUuid(ANDROID_ID) + "|" + ANDROID_ID, Device.getIDS());
		ReflectionHelpers.setStaticField(Device.class, "ids", null);
		device(null, "9774d56d682e549c");
		// With no IMEI and this ANDROID_ID, the three parts become the text null, astdefault and
		// an empty string.
		assertEquals("null|astdefault|", Device.getIDS());
	}

	@Test
	public void astidIsBuiltFromTheThreeHashes() {
		device(IMEI, ANDROID_ID);
		// Concatenating with an empty string turns a null serial into the text null, whose hash
		// then feeds the expected id.
		String serial = "" + tm.getSimSerialNumber();
		UUID expected = new UUID(ANDROID_ID.hashCode(),
				((long) IMEI.hashCode() << 32) | (serial.hashCode() & 0xffffffffL));
		assertEquals(expected.toString(), Device.getASTID("1.0"));
	}

	@Test
	public void deviceInfoListsHardwareScreenAndIds() {
		device(IMEI, ANDROID_ID);
		String prefix = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|"
				+ Build.VERSION.RELEASE + "|";
		String info = Device.getDeviceInfo();
		assertTrue(info, info.startsWith(prefix));
		// After the four build fields come one field without a pipe, a number, a WxH screen size,
		// the IMEI, a 36-character UUID and ANDROID_ID.
		assertTrue(info, info.substring(prefix.length())
				.matches("[^|]+\\|\\d+\\|\\d+x\\d+\\|" + IMEI + "\\|[-0-9a-f]{36}\\|" + ANDROID_ID));
	}

	@Test
	public void systemVersionMapsApiLevelAndElseUnknown() {
		int sdk = Build.VERSION.SDK_INT;
		// At the runner's default API level the method answers unkown; at 26 it answers 8.0.
		assertEquals("unkown", Device.getSystemVersion());
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
		try {
			assertEquals("8.0", Device.getSystemVersion());
		} finally {
			// Restored in finally so a failed assert does not leave later tests on API level 26.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
