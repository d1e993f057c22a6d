/*
 * Covers purchases through ChannelManager. With no Play service under Robolectric, pay fails at
 * the store lookup. The paid paths swap a PaidStore into channel.billing, so each store call
 * answers at once on the test's thread. Purchases then reach EngineStub.messages as paySuccess
 * entries, and verified ones are consumed by token.
 */
package com.veldavia.gcld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cynolor.gcldtw.MainActivity;
import com.veldavia.gcld.channel.ChannelManager;

import engine.EngineStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Purchases. Google Play is absent under Robolectric; the paid paths use a store set up here. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
	/**
	 * Purchase JSON as the store would report it; its purchaseToken, token-1, is what consumption
	 * must use.
	 */
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_300\","
			+ "\"purchaseToken\":\"token-1\",\"purchaseState\":1}";
	private final ChannelManager channel = ChannelManager.getInstance();

	@Before
	public void start() {
		Robolectric.setupActivity(MainActivity.class);
		EngineStub.messages.clear();
		// Runs work that start-up left on the main looper, so it is done before each test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void payOnTheAbsentStoreTellsTheEngineItFailed() {
		channel.pay("u", "p", "name", "s1", "1");
		// Lets the store's answer run. The lookup fails with SERVICE_DISCONNECTED, which
		// sendFailure passes on as the code.
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, Object> message = EngineStub.messages.get(0);
		assertEquals("payFailed", message.get("method"));
		assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, message.get("code"));
	}

	@Test
	public void paySyncBeforeBillingIsReadyAsksToRetry() {
		// Billing never becomes ready here, so queryInventoryAsync would throw; the test expects a
		// retry toast and no engine message instead.
		channel.paySync();
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, EngineStub.messages.size());
	}

	@Test
	public void paidPurchaseReachesTheEngineAndIsConsumedOnceVerified() throws Exception {
		// Must be created after start, since its constructor writes itself into the billingClient
		// field of channel.billing.
		PaidStore store = new PaidStore();
		// Argument 2 is expected to request gold_300, the entry at index 1 of PRODUCT_IDS.
		channel.pay("u", "p", "name", "s1", "2");
		assertEquals(1, store.requestedSkus.size());
		assertEquals("gold_300", store.requestedSkus.get(0));
		// launchBillingFlow below reports the purchase at once, so the paySuccess message is
		// already recorded.
		assertPurchaseMessage(0);

		// Handing the purchase back as verified leads to exactly one consume, with the token from
		// PURCHASE.
		channel.payResult(PURCHASE, "signature-1");
		assertEquals(List.of("token-1"), store.consumedTokens);
	}

	@Test
	public void paySyncHandsOwnedPurchasesOn() throws Exception {
		new PaidStore();
		// queryPurchasesAsync answers with the one owned purchase, which becomes the single
		// paySuccess message.
		channel.paySync();
		assertPurchaseMessage(0);
		assertEquals(1, EngineStub.messages.size());
	}

	private static void assertPurchaseMessage(int index) {
		Map<String, Object> message = EngineStub.messages.get(index);
		assertEquals("paySuccess", message.get("method"));
		assertEquals(PURCHASE, message.get("purchaseData"));
		assertEquals("signature-1", message.get("dataSignature"));
	}

	private static BillingResult ok() {
		return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
	}

	/** A store that answers paid, put in place of the Play billing client by this test alone. */
	private class PaidStore extends BillingClient {
		/**
		 * Product ids in the order querySkuDetailsAsync received them.
		 */
		final List<String> requestedSkus = new ArrayList<>();
		/**
		 * Tokens in the order consumeAsync received them.
		 */
		final List<String> consumedTokens = new ArrayList<>();
		final Purchase purchase;

		PaidStore() throws Exception {
			purchase = new Purchase(PURCHASE, "signature-1");
			// Replaces the client inside the channel's GoogleBilling by reflection; this inner
			// class reads the test's channel field to reach it.
			ReflectionHelpers.setField(channel.billing, "billingClient", this);
		}

		@Override
		public boolean isReady() {
			// Always ready, so queryInventoryAsync goes ahead instead of throwing.
			return true;
		}

		@Override
		public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
			requestedSkus.addAll(params.getSkusList());
			try {
				// Details are built from JSON naming the requested id; a parse error fails the
				// test as an AssertionError.
				SkuDetails details = new SkuDetails("{\"productId\":\"" + params.getSkusList().get(0)
						+ "\",\"type\":\"inapp\",\"price\":\"$0.99\"}");
				listener.onSkuDetailsResponse(ok(), List.of(details));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			// Acts as a completed purchase: the result is delivered synchronously before the
			// launch result returns.
			channel.billing.onPurchasesUpdated(ok(), List.of(purchase));
			return ok();
		}

		@Override
		public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
			// Fails the test if owned purchases are queried for any type but in-app.
			assertEquals(BillingClient.SkuType.INAPP, skuType);
			listener.onQueryPurchasesResponse(ok(), List.of(purchase));
		}

		@Override
		public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
			consumedTokens.add(params.getPurchaseToken());
			listener.onConsumeResponse(ok(), params.getPurchaseToken());
		}

		@Override
		public int getConnectionState() {
			return ConnectionState.CONNECTED;
		}

		@Override
		public BillingResult isFeatureSupported(String feature) {
			return ok();
		}

		@Override
		public Purchase.PurchasesResult queryPurchases(String skuType) {
			// Members the tests should never reach throw, so an unexpected call fails loudly.
			throw new UnsupportedOperationException();
		}

		@Override
		public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void endConnection() {
		}

		@Override
		public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
				PriceChangeConfirmationListener listener) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void startConnection(BillingClientStateListener listener) {
		}
	}
}
