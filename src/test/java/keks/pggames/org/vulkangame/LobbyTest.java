/*
 * Launches the lobby and checks what it shows against the shared preferences the app keeps: the
 * coin balance in "user", unlocked games surviving a relaunch, and reward deadlines in "timer".
 * Alarms and notifications are checked through Robolectric's shadows. Taps are performClick on
 * views found through AppTest.game, and checks that depend on the clock or on posted work go
 * through waitUntil, which idles the main looper until the expected text or notification appears.
 */
package keks.pggames.org.vulkangame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 2 to 7: balance, lobby, unlock, play, rewards and reminders. */
public class LobbyTest extends AppTest {

	@Test
	public void balanceStartsAt100AndRedrawsOnEveryChange() throws Exception {
		VulkanActivity activity = launch();
		assertEquals("100", text(activity.findViewById(R.id.user_balance)));

		// The label already reads 70 on the next line without any looper idling, so the balance
		// view follows a committed preference change at once.
		prefs("user").edit().putInt("coins", 70).commit();
		assertEquals("70", text(activity.findViewById(R.id.user_balance)));
	}

	@Test
	public void lobbyShowsEachGameWithIconAndLockedOnesWithPrice() throws Exception {
		VulkanActivity activity = launch();
		int[] icons = {R.drawable.game_01, R.drawable.game_02, R.drawable.game_03, R.drawable.game_04};
		String[] prices = {"0", "50", "100", "250"};
		for(int id = 0; id < icons.length; ++id) {
			View game = game(activity, id);
			// This compares the resource the icon's drawable was created from, not the pixels it
			// draws.
			assertEquals(icons[id], shadowOf(((ImageView) game.findViewById(R.id.ico)).getDrawable()).getCreatedFromResId());
			assertEquals(prices[id], text(game.findViewById(R.id.price)));
			int shown = id == 0 ? View.GONE : View.VISIBLE;  // game 0 is free: never locked
			// All four lock parts share one visibility: gone for the free game, visible for every
			// priced one.
			for(int part : new int[] {R.id.panel, R.id.currency, R.id.lock, R.id.price}) {
				assertEquals(shown, game.findViewById(part).getVisibility());
			}
		}
	}

	@Test
	public void tapOnLockedGamePaysItsPriceOnlyWhenCoinsSuffice() throws Exception {
		VulkanActivity activity = launch();
		game(activity, 2).performClick();  // price 100: an exact balance is enough
		// 100 coins minus the price of 100 leaves exactly 0, and the game's lock goes away.
		assertEquals("0", text(activity.findViewById(R.id.user_balance)));
		assertEquals(View.GONE, game(activity, 2).findViewById(R.id.lock).getVisibility());

		View lock = game(activity, 1).findViewById(R.id.lock);  // price 50
		// With 0 coins against a price of 50, the tap pays nothing, the lock stays, and an
		// animation is started on it.
		game(activity, 1).performClick();
		assertEquals("0", text(activity.findViewById(R.id.user_balance)));
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertNotNull(lock.getAnimation());

		// A fresh launch reads the unlocks back from storage, so game 2 stays open and game 1
		// stays locked.
		VulkanActivity restarted = launch();
		assertEquals(View.GONE, game(restarted, 2).findViewById(R.id.lock).getVisibility());
		assertEquals(View.VISIBLE, game(restarted, 1).findViewById(R.id.lock).getVisibility());
	}

	@Test
	public void tapOnUnlockedGameLoadsItsUrlAndShowsTheBrowser() throws Exception {
		GameServer.stop();  // no config, so no start page
		VulkanActivity activity = launch();
		// Waits until the loading dialog closes after the failed config fetch; no start page
		// loaded, so the browser is still hidden.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, Globals.browser.getVisibility());
		// The server is restarted so the free game's page can load.
		GameServer.start();

		playFreeGame(activity);
		assertEquals(View.VISIBLE, Globals.browser.getVisibility());
	}

	@Test
	public void rewardsPayOnceThenCountDownUntilTheirDeadline() throws Exception {
		VulkanActivity activity = launch();
		View freeChips = activity.findViewById(R.id.free_chips);
		View dailyBonus = activity.findViewById(R.id.daily_bonus);
		freeChips.findViewById(R.id.button_bg).performClick();
		// Free chips pay 25: 100 + 25 = 125.
		assertEquals("125", text(activity.findViewById(R.id.user_balance)));
		// The countdown starts at four hours, and the button is dimmed to half opacity while it
		// runs.
		assertEquals("4:00:00", text(freeChips.findViewById(R.id.timer)));
		assertEquals(0.5f, freeChips.findViewById(R.id.button_bg).getAlpha(), 0);
		// Waits for the clock to pass a second, which shows the timer is ticking and not just
		// drawn once.
		waitUntil(() -> text(freeChips.findViewById(R.id.timer)).startsWith("3:59:"));

		freeChips.findViewById(R.id.button_bg).performClick();
		dailyBonus.findViewById(R.id.button_bg).performClick();
		// The second free-chips tap during the countdown pays nothing, and the daily bonus pays
		// 50: 125 + 50 = 175.
		assertEquals("175", text(activity.findViewById(R.id.user_balance)));

		VulkanActivity again = launch();
		View restarted = again.findViewById(R.id.free_chips);
		// The countdown survives a relaunch, and a tap on the restarted button still leaves 175.
		assertNotEquals("Get", text(restarted.findViewById(R.id.timer)));
		restarted.findViewById(R.id.button_bg).performClick();
		assertEquals("175", text(again.findViewById(R.id.user_balance)));

		// Storing the current time in seconds under "fc" moves the free-chips deadline to now, so
		// the running timer turns to Get and the button returns to full opacity.
		prefs("timer").edit().putInt("fc", (int) (System.currentTimeMillis() / 1000)).commit();
		waitUntil(() -> text(restarted.findViewById(R.id.timer)).equals("Get"));
		assertEquals(1f, restarted.findViewById(R.id.button_bg).getAlpha(), 0);
	}

	@Test
	public void rewardSetsAnExactAlarmWhoseBroadcastPostsTheReminder() throws Exception {
		VulkanActivity activity = launch();
		long now = System.currentTimeMillis();
		activity.findViewById(R.id.free_chips).findViewById(R.id.button_bg).performClick();

		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The 5000 ms tolerance absorbs the time between reading now and the tap that sets the
		// alarm four hours ahead.
		assertEquals(now + 4 * 60 * 60 * 1000, alarm.getTriggerAtMs(), 5000);
		alarms.fireAlarm(alarm);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Firing the alarm sends its broadcast; the notification is posted through the main
		// looper, so this waits for it.
		waitUntil(() -> notifications.size() == 1);

		Notification reminder = notifications.getAllNotifications().get(0);
		assertEquals("Free chips", reminder.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your free chips are ready, come and take them!", reminder.extras.getString(Notification.EXTRA_TEXT));
		// The reminder's content intent opens VulkanActivity.
		Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(VulkanActivity.class.getName(), opens.getComponent().getClassName());

		// a message without a title is shown under the app's name
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.DISPLAY_NOTIFICATION")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("message", "Come back"));
		// Reads the first notification's text until it becomes "Come back", since the broadcast is
		// handled through the looper.
		waitUntil(() -> "Come back".equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
		assertEquals(app.getString(R.string.app_name), notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}
