/*
 * Drives Google Play purchases through one BillingClient built in init, which must run before any
 * other method because every path uses that client. A purchase starts in pay, which looks up the
 * product's details and then opens the store's buy screen; the store's answer comes back
 * asynchronously to onPurchasesUpdated. Each engine message is framed on ChannelManager's static
 * methods in a fixed order: nativeMessageBegin, then any number of nativeAdd calls, then
 * nativeMessageEnd.
 */
package com.veldavia.gcld.channel.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.veldavia.gcld.channel.ChannelManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app purchases. Every purchase the store reports, new or owned, and every failed
 * purchase reaches the engine as one message; the engine hands verified purchases back to
 * receiveServerVerifyResult, which consumes them.
 */
public class GoogleBilling implements PurchasesUpdatedListener, BillingClientStateListener {

	private static final String TAG = "GoogleBilling";
	/** The game's in-app product ids (placeholders for the store's own); pay(index) buys the one at that index. */
	private static final String[] PRODUCT_IDS = { "gold_60", "gold_300", "gold_980",
			"gold_1980", "gold_3280", "gold_6480", "monthly_card" };

	/**
	 * Kept from init because launchBillingFlow needs an activity to show the store's purchase
	 * screen over.
	 */
	private Activity activity;
	private BillingClient billingClient;

	public void init(Activity activity, Context context) {
		this.activity = activity;
		// The Billing Library refuses to build a client without enablePendingPurchases, and
		// setListener(this) routes every purchase outcome to onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(context).setListener(this)
				.enablePendingPurchases().build();
		// Connects asynchronously: isReady() stays false until setup succeeds, so an early
		// queryInventoryAsync throws.
		billingClient.startConnection(this);
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		Log.d(TAG, "billing setup finished: " + result.getResponseCode());
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.e(TAG, "billing service disconnected");
	}

	/**
	 * index selects from PRODUCT_IDS, so 1 buys gold_300. An index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException here, before any store call.
	 */
	public void pay(int index) {
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(PRODUCT_IDS[index]))
				.setType(SkuType.INAPP).build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
				// An OK answer with a null or empty list is also reported as payFailed, carrying
				// code OK.
				if (result.getResponseCode() != BillingResponseCode.OK || details == null
						|| details.isEmpty()) {
					sendFailure(result);
					return;
				}
				BillingResult launch = billingClient.launchBillingFlow(activity,
						BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
				// A non-OK result here means the buy screen never opened. When it does open, the
				// outcome arrives later through onPurchasesUpdated instead.
				if (launch.getResponseCode() != BillingResponseCode.OK) {
					sendFailure(launch);
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// A cancelled purchase also lands here with a non-OK code and becomes payFailed. OK with a
		// null list is reported too, with code OK.
		if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
			sendFailure(result);
			return;
		}
		// Sends one paySuccess message per purchase, and nothing for an empty list under OK.
		// Nothing is consumed here: the engine must hand the purchase back to
		// receiveServerVerifyResult first.
		for (Purchase purchase : purchases) {
			ChannelManager.nativeMessageBegin();
			ChannelManager.nativeAddString("method", "paySuccess");
			ChannelManager.nativeAddString("purchaseData", purchase.getOriginalJson());
			ChannelManager.nativeAddString("dataSignature", purchase.getSignature());
			ChannelManager.nativeMessageEnd();
		}
	}

	private void sendFailure(BillingResult result) {
		Log.e(TAG, "pay failed: " + result.getResponseCode() + " " + result.getDebugMessage());
		ChannelManager.nativeMessageBegin();
		ChannelManager.nativeAddString("method", "payFailed");
		ChannelManager.nativeAddInt("code", result.getResponseCode());
		ChannelManager.nativeAddString("message", result.getDebugMessage());
		ChannelManager.nativeMessageEnd();
	}

	/**
	 * Hands the owned in-app purchases on like new ones.
	 * 
	 * @throws IllegalStateException while billing is not ready
	 */
	public void queryInventoryAsync() {
		if (!billingClient.isReady()) {
			throw new IllegalStateException("billing is not ready");
		}
		billingClient.queryPurchasesAsync(SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
				// Reusing onPurchasesUpdated turns each owned purchase into a paySuccess message
				// and a failed query into payFailed.
				onPurchasesUpdated(result, purchases);
			}
		});
	}

	/**
	 * Consumes a purchase that the game's server has verified.
	 */
	public void receiveServerVerifyResult(String purchaseData, String dataSignature) {
		Purchase purchase;
		try {
			// purchaseData must be the original JSON sent in the paySuccess message. Text that
			// does not parse is logged and dropped, with no engine message.
			purchase = new Purchase(purchaseData, dataSignature);
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data: " + purchaseData, e);
			return;
		}
		ConsumeParams params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken()).build();
		billingClient.consumeAsync(params, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String purchaseToken) {
				// The outcome is only logged; the engine is not told whether consumption
				// succeeded.
				Log.d(TAG, "consume " + purchaseToken + ": " + result.getResponseCode());
			}
		});
	}
}
