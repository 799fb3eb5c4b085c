/*
 * Exercises coin purchases through UserData, with the billing helper's static store state set by
 * PaidStore and reset by AppTest after each test. tapBuy opens the store's purchase screen, and
 * receiveResult returns the store's answer to the activity. Idling the main looper lets that
 * answer be handled before the balance is read, and handleActivityResult returning false shows
 * that no purchase is still pending. Analytics are read back from the log tag that YandexMetrica
 * writes.
 */
package keks.pggames.org.vulkangame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import util.IabHelper;
import util.PaidStore;

/** Job 8, coin purchases, and job 14, push tags reported to analytics. */
public class PurchaseTest extends AppTest {

	static String balance(VulkanActivity activity) {
		return text(activity.findViewById(R.id.user_balance));
	}

	/** Taps buy and checks that the store's purchase screen opens for the coin pack. */
	static ShadowActivity.IntentForResult tapBuy(VulkanActivity activity) {
		// Idling first runs any work queued at launch before buy is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.button_purchase).performClick();
		ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(activity.getString(R.string.iab_key), flow.intent.getStringExtra(IabHelper.EXTRA_SKU));
		// The purchase screen must carry the iab_key SKU and the request code UserData.RC_REQUEST
		// that the app later matches the result against.
		assertEquals(UserData.RC_REQUEST, flow.requestCode);
		return flow;
	}

	@Test
	public void purchaseFlowAnsweredUnpaidAddsNoCoins() throws Exception {
		VulkanActivity activity = launch();
		ShadowActivity.IntentForResult flow = tapBuy(activity);
		// A result with any other request code is declined.
		assertFalse(Globals.user.handleActivityResult(UserData.RC_REQUEST + 1, Activity.RESULT_OK, null));
		shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100", balance(activity));
		// After the unpaid answer has been handled, the same request code is declined too, so
		// nothing is left pending and the balance stays 100.
		assertFalse(Globals.user.handleActivityResult(UserData.RC_REQUEST, Activity.RESULT_OK, null));
	}

	@Test
	public void paidCoinPurchaseIsConsumedAndCreditedOnce() throws Exception {
		PaidStore.pay(true);
		VulkanActivity activity = launch();
		ShadowActivity.IntentForResult flow = tapBuy(activity);
		shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A paying store adds 100 coins: 100 + 100 = 200.
		assertEquals("200", balance(activity));
		assertFalse(Globals.user.handleActivityResult(UserData.RC_REQUEST, Activity.RESULT_OK, null));

		tapBuy(activity);
		// The activity is destroyed while a second flow is open, so the late result is declined
		// and the balance stays 200.
		controller.destroy();
		assertFalse(Globals.user.handleActivityResult(UserData.RC_REQUEST, Activity.RESULT_OK, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("200", balance(activity));
	}

	@Test
	public void ownedCoinPurchaseIsCreditedOnceAtStartUp() throws Exception {
		PaidStore.own("coins_100");
		VulkanActivity activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		// An owned purchase is found at start-up and credited: 100 + 100 = 200. The second launch
		// stays at 200, so it is credited once.
		assertEquals("200", balance(activity));
		activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("200", balance(activity));
	}

	static List<String> analytics() {
		return ShadowLog.getLogsForTag("YandexMetrica").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void pushTagsRegAndBuyAreReportedToAnalytics() throws Exception {
		launch();
		// With no tags stored, nothing is reported.
		assertTrue(analytics().isEmpty());

		// Only the reg and buy tags are reported, in that order, and the "other" key is ignored.
		prefs("onesignal").edit().putString("tags", "{\"reg\":\"2026-12-01\",\"buy\":\"3\",\"other\":\"x\"}").commit();
		launch();
		assertEquals(List.of("event reg: 2026-12-01", "event buy: 3"), analytics());
	}
}
