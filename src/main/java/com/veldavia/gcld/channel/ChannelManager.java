/*
 * Connects the game to channel services as a singleton: the Facebook SDK, AppsFlyer event
 * tracking, a Punchbox channel SDK and GoogleBilling. initChannelManager must run first; it stores
 * the activity and context and creates channelSdk and billing, which login, logout, pay, sharing
 * and the other payment methods use directly, so calling them earlier throws a
 * NullPointerException. Game events arrive through transform and are turned into AppsFlyer events.
 */
package com.veldavia.gcld.channel;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.veldavia.common.IChannelManager;
import com.veldavia.gcld.channel.sdk.GoogleBilling;
import com.veldavia.gcld.channel.sdk.Punchbox;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager implements IChannelManager {

	private Activity activity;
	private Context context;
	private Punchbox channelSdk;
	public GoogleBilling billing;
	private final String TAG = "ChannelManager";
	private String fbShareParam[] = new String[5];
	private final static ChannelManager instance = new ChannelManager();
	public int channelId = 0;

	public ChannelManager() {
	}

	public static ChannelManager getInstance() {
		return instance;
	}

	/**
	 * Facebook is initialized before activateApp, which needs the initialized SDK.
	 */
	@Override
	public void initChannelManager(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;
		FacebookSdk.sdkInitialize(context);
		AppEventsLogger.activateApp(activity);
		Log.e(TAG, "facebook版本" + FacebookSdk.getSdkVersion());
		channelSdk = new Punchbox();
		channelSdk.initSDK(this.activity, this.context);

		billing = new GoogleBilling();
		billing.init(activity, context);
	}

	public Punchbox getSDK() {
		return channelSdk;
	}

	@Override
	public void initSDK() {
	}

	@Override
	public String getChannelId() {
		return "and_gcmars";
	}

	@Override
	public void login() {
		Log.e(TAG, "@@@ user login ");
		channelSdk.userLogin();
	}

	@Override
	public void logout() {
		channelSdk.userLogout();
	}

	@Override
	public void destorySDK() {
		channelSdk.destorySdk();
	}

	@Override
	public void updatePlayerInfo(String uid, String playerId, String level, String nickName, String serverId) {
		Log.e(TAG, uid + " " + playerId + " " + level + " " + nickName + " " + serverId);

		AppsFlyerLib.getInstance().setCustomerUserId(uid);
	}

	/**
	 * args is a decimal 1-based product index, converted to 0-based, so "3" becomes pay(2);
	 * non-numeric text throws NumberFormatException.
	 */
	@Override
	public void pay(String uid, String playerId, String playerName, String serverId,
			String args) {
		// pay by index
		int index = Integer.parseInt(args);
		billing.pay(index - 1);
	}

	/**
	 * pay,by sdkId
	 * 
	 * @param sdkId
	 * @param uid
	 * @param playerId
	 * @param playerName
	 * @param serverId
	 * @param args
	 */
	public void payWithSdkId(String sdkId, String uid, String playerId,
			String playerName, String serverId, String args) {
		// Only sdkId "1" is handled: args must be JSON with itemId, orderId and private_data, and
		// a missing key raises a JSONException that is printed; the values are only logged.
		if (sdkId.equals("1")) {
			try {
				JSONObject item = new JSONObject(args);
				item.getInt("itemId");
				String orderId = item.getString("orderId");
				String private_data = item.getString("private_data");

				Log.v("TW_PAY", "orderId: " + orderId);
				Log.v("TW_PAY", "privateData: " + private_data);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * An IllegalStateException from the inventory query shows a toast asking the player to retry
	 * instead of reaching the caller.
	 */
	public void paySync() {
		try {
			billing.queryInventoryAsync();
		} catch (IllegalStateException e) {
			Toast.makeText(activity, "Please retry in a few seconds.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Passes the server's verification result for a purchase back to billing.
	 */
	public void payResult(String purchaseData, String dataSignature) {
		billing.receiveServerVerifyResult(purchaseData, dataSignature);
	}

	/**
	 * Keeps the last share parameters in fbShareParam in argument order, overwriting the previous
	 * call's values, then forwards them.
	 */
	public void shareLink(String name, String caption, String description,
			String link, String picture) {
		fbShareParam[0] = name;
		fbShareParam[1] = caption;
		fbShareParam[2] = description;
		fbShareParam[3] = link;
		fbShareParam[4] = picture;

		channelSdk.shareLink(name, caption, description, link, picture);

	}

	/**
	 * Only key "method" with userLogin, registerUser or tutorial_complete sends an AppsFlyer
	 * event, each with an empty value map; other values are ignored without a log, other keys are
	 * logged.
	 */
	public void transform(String key, String value) {
		if (key.equals("method")) {

			if (value.equals("userLogin")) {
				Map<String, Object> eventValue = new HashMap<String, Object>();

				AppsFlyerLib.getInstance().trackEvent(context, "af_login",
						eventValue);
			}

			if (value.equals("registerUser")) {
				Map<String, Object> eventValue = new HashMap<String, Object>();

				AppsFlyerLib.getInstance().trackEvent(context,
						"af_complete_registration", eventValue);
			}

			if (value.equals("tutorial_complete")) {
				Map<String, Object> eventValue = new HashMap<String, Object>();
				AppsFlyerLib.getInstance().trackEvent(context,
						"af_tutorial_completion", eventValue);
			}
		} else {
			Log.e(TAG, "key is " + key + ", value is " + value);
		}
	}

	/**
	 * These have no Java bodies, so a native library providing them must be loaded before any
	 * call, or an UnsatisfiedLinkError is thrown.
	 */
	public static native void nativeMessageBegin();

	public static native void nativeMessageEnd();

	public static native void nativeAddBoolean(String name, boolean value);

	public static native void nativeAddInt(String name, int value);

	public static native void nativeAddFloat(String name, float value);

	public static native void nativeAddString(String name, String value);

}
