/*
 * Builds and caches strings that identify the device, from telephony, secure settings, Wi-Fi,
 * build constants and hardware info, reaching Android services through PlatformManager's current
 * activity. Each getter fills its static field once, under a lock on the class, and returns the
 * cached value on later calls. Both getUDID overloads share one field, so whichever runs first
 * decides what the other returns. getDeviceInfo appends getIDS, so calling it also fills ids. When
 * a step inside a try block throws before the field is set, the field stays null and the next call
 * tries again.
 */
package com.veldavia.common.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.UUID;

public class Device {
	/**
	 * Shared by both getUDID overloads; holds either the raw device id or a name-based UUID
	 * string.
	 */
	private static String uuid = null;
	private static String ids = null;
	private static String deviceInfo = null;
	private static String astid = null;

	/**
	 * Returns "deviceId|uuid|androidId"; when the Android ID is null or the excluded value, the
	 * middle part stays "astdefault" and the last part is empty. A null device id becomes "null",
	 * so device id null and Android ID "abc" give "null|<UUID of abc>|abc".
	 */
	public static String getIDS() {
		if (ids == null) {
			synchronized (Device.class) {
				String imei = "";
				String strandroidID = "";

				TelephonyManager tm = (TelephonyManager) PlatformManager
						.getInstance().getActivity().getBaseContext()
						.getSystemService(Activity.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();

				strandroidID = Settings.Secure.getString(PlatformManager.getInstance()
						.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				
				try {
					String uuid ="astdefault";
					String androidTrack="";
					// Drops a null Android ID and one fixed value, so neither feeds the name UUID.
					if (strandroidID != null
							&& !"9774d56d682e549c".equals(strandroidID)) {
						Log.e("GCLD", "use android id");
						// nameUUIDFromBytes hashes the UTF-8 bytes with MD5, so the same Android
						// ID always yields the same UUID string.
						uuid = (UUID
								.nameUUIDFromBytes(strandroidID
										.getBytes("utf8"))).toString();
						androidTrack = strandroidID;
					}
					ids = imei+"|"+uuid+"|"+androidTrack;
				} catch (Exception ex) {
				}
			}
		}
		return ids;

	}

	/**
	 * Tries sources in order: raw device id, then a name UUID of the Android ID, then a name UUID
	 * of the Wi-Fi MAC address; the first usable one is cached.
	 */
	public static String getUDID(String version) {
		Log.e("GCLD", "======= UDID ========");
		if (uuid == null) {
			synchronized (Device.class) {
				String imei = "";
				String strandroidID = "";

				TelephonyManager tm = (TelephonyManager) PlatformManager
						.getInstance().getActivity().getBaseContext()
						.getSystemService(Activity.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();

				strandroidID = Settings.Secure.getString(PlatformManager.getInstance()
						.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

				try {
					if (imei != null) {
						uuid = imei;
						Log.e("GCLDC imei@@@", uuid);
					} else {
						if (strandroidID != null
								&& !"9774d56d682e549c"
										.equals(strandroidID)) {
							Log.e("GCLD", "use android id");
							uuid = (UUID
									.nameUUIDFromBytes(strandroidID
											.getBytes("utf8"))).toString();
						} else {
							Log.e("GCLD", "use mac address");

							WifiManager wifi = (WifiManager) PlatformManager
									.getInstance()
									.getActivity()
									.getSystemService(Context.WIFI_SERVICE);
							WifiInfo info = wifi.getConnectionInfo();
							uuid = (UUID
									.nameUUIDFromBytes((info.getMacAddress())
											.getBytes("utf8"))).toString();
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return uuid;
	}

	/**
	 * Same fallback order, but the Android ID and Wi-Fi service come from act, while telephony
	 * still comes from PlatformManager's activity; here the telephony lookup is inside the try, so
	 * its failures are caught too.
	 */
	public static String getUDID(Activity act, String version) {
		Log.e("GCLD", "======= UDID ========");

		if (uuid == null) {
			synchronized (Device.class) {
				String imei = "";
				String strandroidID = "";
				try {
					
					TelephonyManager tm = (TelephonyManager) PlatformManager
							.getInstance().getActivity().getBaseContext()
							.getSystemService(Activity.TELEPHONY_SERVICE);
					imei = tm.getDeviceId();
					strandroidID = Settings.Secure.getString(act.getContentResolver(),
							Settings.Secure.ANDROID_ID);

					if (imei != null) {
						uuid = imei;
						Log.e("GCLDC2 imei@@@", uuid);
					} else {
						if (strandroidID != null
								&& !"9774d56d682e549c".equals(strandroidID)) {
							Log.e("GCLD", "use android id");
							uuid = (UUID.nameUUIDFromBytes(strandroidID
									.getBytes("utf8"))).toString();
						} else {
							Log.e("GCLD", "use mac address");

							WifiManager wifi = (WifiManager) act
									.getSystemService(Context.WIFI_SERVICE);
							WifiInfo info = wifi.getConnectionInfo();
							uuid = (UUID.nameUUIDFromBytes((info
									.getMacAddress()).getBytes("utf8")))
									.toString();
						}
					}
				} catch (Exception e) {

				}
			}
		}
		return uuid;
	}

	public static String getASTID(String version) {
		Log.e("GCLD", "======= ASTID ========");

		if (astid == null) {
			synchronized (Device.class) {
				TelephonyManager tm = (TelephonyManager) PlatformManager
						.getInstance().getActivity().getBaseContext()
						.getSystemService(Activity.TELEPHONY_SERVICE);

				// Prefixing "" turns a null value into "null", so hashCode below cannot fail on a
				// missing id.
				String tmDevice = "" + tm.getDeviceId();
				String tmSerial = "" + tm.getSimSerialNumber();
				String andId = "" + Settings.Secure.getString(PlatformManager.getInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				// The high 64 bits are the Android ID hash, sign-extended. In the low 64 bits, the
				// device hash is shifted into the upper half and ORed with the unsigned serial hash. For
				// example, device hash 1 and serial hash 2 give a low half of 0x0000000100000002.
				astid = new UUID(andId.hashCode(), ((long) tmDevice.hashCode() << 32)
						| (tmSerial.hashCode() & 0xffffffffL)).toString(); // 调用toString()函数，返回该标志码的字符串表示形式

			}
		}
		return astid;
	}

	/**
	 * Joins manufacturer, brand, model, release, GL ES version, available memory, resolution and
	 * the three getIDS parts with "|", giving ten fields when getIDS succeeds.
	 */
	public static String getDeviceInfo() {
		if (deviceInfo == null) {
			synchronized (Device.class) {
				try {
					 String opengl;
					 long memSize;
					 String resolution;

					ActivityManager am = (ActivityManager) PlatformManager
							.getInstance().getActivity().getBaseContext()
							.getSystemService(Context.ACTIVITY_SERVICE);

					// opengl es version
					ConfigurationInfo configInfo = am
							.getDeviceConfigurationInfo();
					// Placeholder kept when the device reports no configuration info.
					opengl = "opengl";
					if (configInfo != null) {
						opengl = configInfo.getGlEsVersion();
					}

					// mem size
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(memoryInfo);
					// availMem is memory currently free in bytes, not total memory, so the value
					// varies between runs of the first call.
					memSize = memoryInfo.availMem;

					// screen resolution
					DisplayMetrics dm = new DisplayMetrics();
					PlatformManager.getInstance().getActivity()
							.getWindowManager().getDefaultDisplay()
							.getMetrics(dm);
					// Uses the current orientation, for example "1080x1920" in portrait.
					resolution = dm.widthPixels + "x" + dm.heightPixels;

					deviceInfo = Build.MANUFACTURER + "|" + Build.BRAND + "|"
							+ Build.MODEL + "|" + Build.VERSION.RELEASE + "|"
							+ opengl + "|" + memSize + "|" + resolution + "|"
							+ getIDS();

					Log.e("设备信息：", deviceInfo);

				} catch (Exception ex) {
				}

			}
		}
		return deviceInfo;

	}

	/**
	 * Maps the API level to its release name; levels not listed fall to the default.
	 */
	public static String getSystemVersion() {
		int currentapiVersion = Build.VERSION.SDK_INT;
		String sysVersion;
		Log.e("aaa", String.format("%d", currentapiVersion));
		switch (currentapiVersion) {
		case 1:
			sysVersion = "1.0";
			break;
		case 2:
			sysVersion = "1.1";
			break;
		case 3:
			sysVersion = "1.5";
			break;
		case 4:
			sysVersion = "1.6";
			break;
		case 5:
			sysVersion = "2.0";
			break;
		case 6:
			sysVersion = "2.0";
			break;
		case 7:
			sysVersion = "2.1";
			break;
		case 8:
			sysVersion = "2.2";
			break;
		case 9:
			sysVersion = "2.3";
			break;
		case 10:
			sysVersion = "2.3";
			break;
		case 11:
			sysVersion = "3.0";
			break;
		case 12:
			sysVersion = "3.1";
			break;
		case 13:
			sysVersion = "3.2";
			break;
		case 14:
			sysVersion = "4.0";
			break;
		case 15:
			sysVersion = "4.0";
			break;
		case 16:
			sysVersion = "4.1";
			break;
		case 17:
			sysVersion = "4.2";
			break;
		case 18:
			sysVersion = "4.3";
			break;
		case 19:
			sysVersion = "4.4";
			break;
		case 20:
			sysVersion = "4.4";
			break;
		case 21:
			sysVersion = "5.0";
			break;
		case 22:
			sysVersion = "5.1";
			break;
		case 23:
			sysVersion = "6.0";
			break;
		case 24:
			sysVersion = "7.0";
			break;
		case 25:
			sysVersion = "7.1";
			break;
		case 26:
			sysVersion = "8.0";
			break;
		default:
			// covers all unknown versions
			sysVersion = "unkown";
			break;
		}
		// The parse only checks whether the name is numeric: for SDK 28 the name is "unkown",
		// parsing throws, the error is logged, and "unkown" is still returned.
		try {
			Float.valueOf(sysVersion);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR", "You may eed to add further version above!");
		}
		return sysVersion;
	}

}
