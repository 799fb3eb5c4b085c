/*
 * Runs a cooldown reward button whose expiry time, in whole seconds since the epoch, is stored in
 * SharedPreferences under the button's ID. The constructor shows the active or waiting look from
 * that stored time, then schedules this task on its own Timer once a second. Each tick on the
 * timer thread posts a message only while the button is waiting, and the Handler runs updateButton
 * on the constructing thread. A click while active fires the callback, stores now plus the delay,
 * and greys the button.
 */
package keks.pggames.org.vulkangame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import keks.pggames.org.vulkangame.labels.TextViewBig;

public class RewardButton extends TimerTask implements View.OnClickListener, Globals.IConstants
{
    private static final String TAG = RewardButton.class.getSimpleName();
    private Timer m_Timer = new Timer();
    private final int m_Delay;
    private final String m_ID;
    private boolean m_IsActive = true;
    private Handler m_Handler = null;
    private final IRewardHandler m_Callback;
    private final View m_Layout;

    public interface IRewardHandler
    {
        void onRewardReady(String _ID);
    }

    public RewardButton(View _Layout, int _Delay, String _id, IRewardHandler _handler)
    {
        m_Layout = _Layout;
        m_Delay = _Delay;
        m_ID = _id;
        m_Callback = _handler;

        m_Layout.findViewById(R.id.button_bg).setOnClickListener(this);
        SharedPreferences sp = Globals.context.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE);
        int ts = sp.getInt(m_ID, 0);
        int now = (int) (System.currentTimeMillis() / 1000);
        if(ts > now)
            setInactive();
        else
            setActive();

        // Created on the constructing thread, so handleMessage and all view updates run there
        // rather than on the Timer thread.
        m_Handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                updateButton();
            }
        };

        // Scheduled only after m_Handler exists, because run dereferences it; with no initial
        // delay the first tick soon replaces the full-delay text from setInactive with the real
        // remaining time.
        m_Timer.scheduleAtFixedRate(this, 0, 1000);
    }

    @Override
    public void onClick(View view)
    {
        if(m_IsActive)
        {
            m_IsActive = false;
            Log.d(TAG, "apply reward from: " + m_ID);

            m_Callback.onRewardReady(m_ID);

            // The expiry is absolute, so it survives restarts: with a delay of 3600 and now at
            // 1000, 4600 is stored and the button waits until then.
            int ts = m_Delay + (int)(System.currentTimeMillis() / 1000);
            SharedPreferences sp = Globals.context.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE);
            sp.edit().putInt(m_ID, ts).commit();

            setInactive();
        }
    }

    @Override
    public void run()
    {
        if(!m_IsActive)
            m_Handler.obtainMessage().sendToTarget();
    }

    private void updateButton()
    {
        int now = (int) (System.currentTimeMillis() / 1000);
        SharedPreferences sp = Globals.context.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE);
        // Defaulting to now makes a missing key count as expired, so the button turns active.
        int ts = sp.getInt(m_ID, now);

        if(now < ts)
        {
            TextViewBig timer = (TextViewBig)m_Layout.findViewById(R.id.timer);
            timer.setText(formatTime(ts - now));
        }
        else
            setActive();
    }

    private void setActive()
    {
        m_IsActive = true;
        TextViewBig timer = (TextViewBig)m_Layout.findViewById(R.id.timer);
        timer.setText("Get");
        timer.setTextColor(Color.GREEN);
        m_Layout.findViewById(R.id.button_bg).setAlpha(1);
    }

    private void setInactive()
    {
        m_IsActive = false;
        TextViewBig timer = (TextViewBig)m_Layout.findViewById(R.id.timer);
        timer.setText(formatTime(m_Delay));
        timer.setTextColor(Color.RED);
        m_Layout.findViewById(R.id.button_bg).setAlpha(0.5f);
    }

    private static String formatTime(long _seconds)
    {
        // Hours wrap at 24, so 3725 seconds gives "1:02:05" and 90000 seconds (25 hours) gives
        // "1:00:00".
        long s = _seconds % 60;
        long m = (_seconds / 60) % 60;
        long h = (_seconds / 3600) % 24;

        return String.format("%d:%02d:%02d", h, m, s);
    }
}
