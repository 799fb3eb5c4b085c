package keks.pggames.org.vulkangame;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

public class Globals
{
	public static interface IConstants {
		String cKeyURL = "url";
		String cKeyConfig = "cfg_ver";
		String cPrefLogin = "login";
		
		String cUserKey = "user";
		String cCoinsKey = "coins";

		String cTimerKey = "timer";
		String cFreeChipsKey = "fc";
		String cDailyRewardKey = "db";
		String cGamesKey = "games";
		String cLockedKey = "locked";

		String cAutoLogin = "autologin";

		int cInitCoins = 100;

		int cFreeChipsTime = 4 * 60 * 60; // seconds
		int cDailyRewardTime = 24 * 60 * 60;

		int cPurchaseCoins = 100;
		int cFreeChipsCnt = 25;
		int cDailyRewardCnt = 50;
	}
	
	public static Context context = null;
	public static UserData user = null;
	public static LobbyManager lobby = null;
	public static Browser browser = null;
	
	public static boolean DEBUG_ACCESS = false;


	public static boolean hasConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}

		return false;
	}
	
	public static void setupNotifier(int msg, int delay) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context.getPackageName() + ".action.DISPLAY_NOTIFICATION");
		notificationIntent.addCategory("android.intent.category.DEFAULT");

		Bundle params = notificationIntent.getExtras();
		if(params == null) {
			params = new Bundle();
		}

		params.putString("message", context.getString(msg));
		notificationIntent.putExtras(params);

		PendingIntent broadcast = PendingIntent.getBroadcast(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, delay);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
		}
	}
	
}
