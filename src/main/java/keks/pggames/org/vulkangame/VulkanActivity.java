/*
 * Hosts the main screen: onCreate fills the shared Globals with a browser view, this activity as
 * context, the UserData store and a lobby, and adds two reward buttons and a buy button. When a
 * connection exists a loading dialog is shown, and its onShow starts a ConfigChecker in the
 * background. onConfigReady then loads the stored autologin URL or the configured link into the
 * browser, and onPageReady closes the dialog and unregisters itself. Reward and purchase results
 * change the coin balance, which onSharedPreferenceChanged redraws, while delayed runnables keep
 * the system bars hidden.
 */
package keks.pggames.org.vulkangame;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;

import keks.pggames.org.vulkangame.dialogs.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen activity that hides the system UI (i.e.
 * status bar and navigation/system bar).
 */
public class VulkanActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ConfigChecker.IConfigListener,
        RewardButton.IRewardHandler,
        Browser.IPageHandler,
        Globals.IConstants,
        DialogInterface.OnShowListener
{
    private static final String TAG = VulkanActivity.class.getSimpleName();
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();

    LoadingDialog m_loadingDialog;
    private View mContentView;
    private RewardButton m_dailyBonus;
    private RewardButton m_freeChips;
    /**
     * Second hiding step, run UI_ANIMATION_DELAY (300 ms) after hide has hidden the action bar.
     */
    private final Runnable mHidePart2Runnable = new Runnable()
    {
        @SuppressLint("InlinedApi")
        @Override
        public void run()
        {
            // Delayed removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            mContentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private final Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vulkan);

        mContentView = findViewById(R.id.container);

        TableLayout table = (TableLayout)findViewById(R.id.gameTable);

        Globals.browser = new Browser(this);
        // Must be set before UserData and the reward buttons, which read Globals.context in their
        // constructors.
        Globals.context = this;
        Globals.user = new UserData(this);
        Globals.lobby = new LobbyManager(table);

        ((FrameLayout)mContentView).addView(Globals.browser);

        m_dailyBonus = new RewardButton(findViewById(R.id.daily_bonus), cDailyRewardTime, cDailyRewardKey, this);
        m_freeChips = new RewardButton(findViewById(R.id.free_chips), cFreeChipsTime, cFreeChipsKey, this);
        // Called once by hand to show the starting balance; the method ignores both arguments, so
        // nulls are fine.
        onSharedPreferenceChanged(null, null);

        findViewById(R.id.button_purchase).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Globals.user.purchaseCoins();
            }
        });

        // Only the connected case creates the dialog and starts loading; offline, an authorized
        // user sees the no-connection layer and anyone else sees nothing extra.
        if(Globals.hasConnection())
        {
            m_loadingDialog = LoadingDialog.createInstance();
            m_loadingDialog.setOnShowListener(this);
            m_loadingDialog.show();
        }
        else if(Globals.user.isAuthorizedUser())
        {
            SetNoConnectionVisible(true);
        }

        // The visibility listener is registered only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // hide the system UI again whenever it becomes visible
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // The system bars became visible again; hide them after 500 ms.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        delayedHide(500);
                    }
                }
            });
        }

        // Reads the OneSignal tags asynchronously and reports the "reg" and "buy" values, when
        // present, as YandexMetrica events; a JSON error only prints its stack trace.
        OneSignal.getTags(new OneSignal.GetTagsHandler()
        {
            @Override
            public void tagsAvailable(JSONObject tags)
            {
                if (tags != null)
                {
                    try
                    {
                        if (tags.has("reg"))
                        {
                            YandexMetrica.reportEvent("reg", tags.getString("reg"));
                        }
                        if (tags.has("buy"))
                        {
                            YandexMetrica.reportEvent("buy", tags.getString("buy"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Hides the bars again each time the activity comes back to the foreground.
        delayedHide(100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The dialog is null when no connection was found and after onPageReady, so it is checked
        // before use.
        if(m_loadingDialog != null && m_loadingDialog.isShowing())
        {
            m_loadingDialog.onOrientationChange(newConfig.orientation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing helper sees every result first; only results it does not take reach the
        // default handling.
        if(!Globals.user.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop the reward countdowns, so their timers release this screen's views.
        m_dailyBonus.cancel();
        m_freeChips.cancel();

        // After this, billing callbacks still in flight find no helper and return.
        Globals.user.dispose();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the browser first; the activity's default back runs only when the browser
        // does not handle the key.
        if(!Globals.browser.handleBackKey())
        {
            super.onBackPressed();
        }
    }

    /**
     * Hiding is split in two: the action bar at once, then the system bars UI_ANIMATION_DELAY
     * later via mHidePart2Runnable.
     */
    private void hide()
    {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis)
    {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences _Pref, String _Key)
    {
        Button but = (Button)findViewById(R.id.user_balance);
        but.setText("" + Globals.user.getUserCoins());
    }

    @Override
    public void onConfigReady(String _link)
    {
        // An empty link skips the browser and just closes the dialog; otherwise an authorized user
        // goes straight to the stored autologin URL instead of the configured link.
        if(!"".equals(_link))
        {
            String s = Globals.user.isAuthorizedUser() ? Globals.user.getAutologinURL() : _link;

            Globals.browser.loadUrl(s, this);
        }
        else
        {
            m_loadingDialog.dismiss();
        }
    }

    @Override
    public void onConfigProgress(int _progress)
    {
        // Progress goes straight to the dialog, which exists because the checker is started only
        // from its onShow.
        m_loadingDialog.showProgress(_progress);
    }

    @Override
    public void onConfigFail()
    {
        // Without a stored login the failure just closes the dialog; with one, the dialog switches
        // to a server error.
        if(!Globals.user.isAuthorizedUser())
        {
            m_loadingDialog.dismiss();
        }
        else
        {
            m_loadingDialog.showServerError();
        }
    }

    @Override
    public void onRewardReady(String _ID)
    {
        Log.d(TAG, "onRewardReady " + _ID);
        // The ID is matched against the same key constants given to the two buttons in onCreate;
        // each branch credits its own amount and calls Globals.setupNotifier with its string and
        // cooldown time.
        if(_ID == cFreeChipsKey)
        {
            Globals.user.modifyUserCoins(cFreeChipsCnt);
            Globals.setupNotifier(R.string.free_chips, cFreeChipsTime);
        }
        else if(_ID == cDailyRewardKey)
        {
            Globals.user.modifyUserCoins(cDailyRewardCnt);
            Globals.setupNotifier(R.string.daily_bonus, cDailyRewardTime);
        }
    }

    @Override
    public void onPageReady(String _url)
    {
        // Guarded because the dialog may already be gone; removing the handler afterwards keeps
        // later pages from coming back here.
        if(m_loadingDialog != null)
        {
            m_loadingDialog.dismiss();
            m_loadingDialog = null;
        }

        Globals.browser.removePageHandler(this);
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        // The checker starts only once the dialog is on screen, so its progress and results have a
        // dialog to report to; from Honeycomb on, the thread-pool executor runs it alongside other
        // AsyncTasks instead of queued behind them.
        ConfigChecker config = new ConfigChecker(this, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            config.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            config.execute();
        }
    }

    public void SetNoConnectionVisible(boolean _IsVisible)
    {
        // GONE rather than INVISIBLE, so the hidden layer takes no space in the layout.
        int visibility = _IsVisible ? View.VISIBLE : View.GONE;
        findViewById(R.id.no_connection_layer).setVisibility(visibility);
    }
}
