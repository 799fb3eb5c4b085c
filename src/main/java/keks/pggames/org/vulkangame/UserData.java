/*
 * Keeps the coin balance, per-game lock flags and a stored autologin value in SharedPreferences,
 * and sells coins through IabHelper in-app billing. The constructor starts billing setup
 * asynchronously; on success the inventory is queried and any coin purchase still owned is
 * consumed. purchaseCoins launches the purchase flow, whose result arrives only when the activity
 * forwards onActivityResult through handleActivityResult; a successful coin purchase is then
 * consumed too, and each successful consumption credits coins. dispose clears mHelper, and each
 * callback returns early once it is null.
 */
package keks.pggames.org.vulkangame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class UserData implements Globals.IConstants
{
    private static final String TAG = UserData.class.getSimpleName();
    private IabHelper mHelper;
    /**
     * The purchase flow is started with this code so that the later activity result can be matched
     * to it.
     */
    static final int RC_REQUEST = 10001; // arbitrary that is > 0.
    /**
     * Field initialisers run during construction, so Globals.context must already be set when
     * UserData is created.
     */
    private final String SKU_COINS = Globals.context.getString(R.string.iab_key);

    public UserData(SharedPreferences.OnSharedPreferenceChangeListener _Listener)
    {
        // Reading and writing back the balance stores the default of 100 on first run; this
        // happens before the listener is registered, so it cannot notify it.
        int balance = getUserCoins();
        setUserCoins(balance);

        SharedPreferences sp = Globals.context.getSharedPreferences(cUserKey, Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(_Listener);

        String base64EncodedPublicKey = Globals.context.getString(R.string.iab_rsa);

        mHelper = new IabHelper(Globals.context, base64EncodedPublicKey);

        // Debug log
        mHelper.enableDebugLogging(true);

        // Set up in-app billing
        Log.d(TAG, "Starting IAB setup.");
        // Setup finishes later on a callback, so the inventory query starts only then and may run
        // after dispose.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");
                if(!result.isSuccess())
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                else
                {
                    // Have we been disposed of in the meantime? If so, quit.
                    if(mHelper == null)
                        return;

                    // Go get the inventory
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }
    
    public void dispose()
    {
        if(mHelper != null)
        {
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    /**
     * Returns false when disposed or when IabHelper does not take the result, so the caller falls
     * back to its default handling.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mHelper == null)
            return false;

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Requires Globals.context to be an Activity and dispose not yet called; the outcome arrives
     * later in mPurchaseFinishedListener.
     */
    public void purchaseCoins()
    {
        String payload = "";
        mHelper.launchPurchaseFlow((Activity) Globals.context, SKU_COINS, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    /**
     * Games with no stored flag count as locked; the key is "locked" plus the ID, so game 3 reads
     * "locked3".
     */
    public boolean isGameLocked(int _Id)
    {        
        SharedPreferences sp = Globals.context.getSharedPreferences("games", Context.MODE_PRIVATE);
        return sp.getBoolean("locked"+_Id, true);
    }
    
    public void setGameLocked(int _Id, boolean _IsLocked)
    {        
        SharedPreferences.Editor editor = Globals.context.getSharedPreferences("games", Context.MODE_PRIVATE).edit();
        editor.putBoolean("locked"+_Id, _IsLocked).commit();
    }

    public int getUserCoins()
    {
        SharedPreferences sp = Globals.context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing balance reads as 100, the starting amount.
        return sp.getInt("coins", 100);
    }

    public void setUserCoins(int _Coins)
    {
        SharedPreferences.Editor editor = Globals.context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
        editor.putInt("coins", _Coins).commit();
    }

    /**
     * The result is clamped at zero: with 30 coins a delta of -50 stores 0, not -20.
     */
    public void modifyUserCoins(int _Delta)
    {
        int coins = getUserCoins();
        coins += _Delta;
        setUserCoins(Math.max(0, coins));
    }

    /**
     * Equality is enough: 50 coins can pay a price of 50.
     */
    public boolean canPurchase(int _Price)
    {
        int coins = getUserCoins();
        return coins >= _Price;
    }

    /**
     * Only the presence of the key matters, whatever value was stored with it.
     */
    public boolean isAuthorizedUser()
    {
        SharedPreferences sp = Globals.context.getSharedPreferences(cUserKey, Context.MODE_PRIVATE);
        return sp.contains(cAutoLogin);
    }

    public String getAutologinURL()
    {
        SharedPreferences sp = Globals.context.getSharedPreferences(cUserKey, Context.MODE_PRIVATE);
        // Returns an empty string when no autologin is stored.
        return sp.getString(cAutoLogin, "");
    }

    public void storeAuthorization(String _autologin)
    {
        Globals.context.getSharedPreferences(cUserKey, Context.MODE_PRIVATE).edit().putString(cAutoLogin, _autologin).commit();
    }

    public void resetAuthorization()
    {
        // Removing the key makes isAuthorizedUser false again.
        Globals.context.getSharedPreferences(cUserKey, Context.MODE_PRIVATE).edit().remove(cAutoLogin).commit();
    }
    
    /**
     * Runs after setup; a coin purchase still listed in the inventory has not been consumed, so
     * consuming it here credits it.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if(mHelper == null)
                return;

            // Is it a failure?
            if(result.isFailure())
                Log.d(TAG, "Failed to query inventory: " + result);
            else
            {
                Log.d(TAG, "Query inventory was successful.");

                // check for coins
                Purchase coinsPurchase = inventory.getPurchase(SKU_COINS);
                if(coinsPurchase != null)
                {
                    Log.d(TAG, "We have coinsPurchase. Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(SKU_COINS), mConsumeFinishedListener);
                }
                else
                    Log.d(TAG, "Initial inventory query finished.");
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if(mHelper == null)
                return;

            if(result.isFailure())
                Log.d(TAG, "Error purchasing: " + result);
            else
            {
                Log.d(TAG, "Purchase successful.");
                // Only the coin SKU is consumed; any other SKU is left as is.
                if(purchase.getSku().equals(SKU_COINS))
                {
                    // bought coins, so consume them.
                    Log.d(TAG, "Purchase is coins. Starting consumption.");
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // if we were disposed of in the meantime, quit.
            if(mHelper == null)
                return;

            if(result.isSuccess())
            {
                // successfully consumed, so we apply the effects of the item
                Log.d(TAG, "Consumption successful. Provisioning.");
                // Credits a fixed 100 per consumed purchase, whether it came from a new purchase
                // or from the startup inventory.
                modifyUserCoins(100);
            }
            else
                Log.d(TAG, "Error while consuming: " + result);
            Log.d(TAG, "End consumption flow.");
        }
    };
}
