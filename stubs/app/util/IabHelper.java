// Stand-in for the in-app billing helper and the store behind it (a billing service, not rebuilt
// here). It answers unpaid: setup succeeds, the inventory owns nothing, a purchase flow ends
// unpaid; consume and dispose work. No main code can make it pay: only code among the tests reaches
// the package-private store state below.
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/** The store's purchase screen; the stand-in has none, so on a device the flow ends unpaid at once. */
	public static final String ACTION_PURCHASE = "util.action.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	private static final String TAG = "IabHelper";
	/** Whether the store completes a purchase flow as paid: never, unless test code says so. */
	static boolean s_storePays = false;
	/** The store's record of this device's purchases that are paid and not yet consumed. */
	static final Map<String, Purchase> s_owned = new HashMap<>();

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_debug = false;
	private boolean m_disposed = false;
	private int m_requestCode;
	private String m_purchaseSku;
	private OnIabPurchaseFinishedListener m_purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		m_debug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(new HashMap<>(s_owned));
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for " + sku);
		m_requestCode = requestCode;
		m_purchaseSku = sku;
		m_purchaseListener = listener;
		try {
			act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
		} catch (ActivityNotFoundException e) {
			handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		}
	}

	/** Takes the result of the purchase flow in progress; any other result is not billing's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(m_disposed || m_purchaseListener == null || requestCode != m_requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;
		if(resultCode == Activity.RESULT_OK && s_storePays) {
			Purchase purchase = new Purchase(m_purchaseSku);
			s_owned.put(m_purchaseSku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if(resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean owned = s_owned.remove(purchase.getSku()) != null;
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, owned
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		m_disposed = true;
		m_purchaseListener = null;
	}

	private void post(final Runnable callback) {
		m_handler.post(new Runnable() {
			public void run() {
				if(!m_disposed) {
					callback.run();
				}
			}
		});
	}

	private void logDebug(String msg) {
		if(m_debug) {
			Log.d(TAG, msg);
		}
	}
}
