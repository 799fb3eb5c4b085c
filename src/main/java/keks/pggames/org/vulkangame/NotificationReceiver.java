package keks.pggames.org.vulkangame;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver
{
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent _intent = new Intent(context, VulkanActivity.class);
		_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String msg = intent.getExtras().getString("message");
		String title = context.getResources().getString(R.string.app_name);

		// optional title is separated from the message by '\n'
		int delimiterPos = msg.indexOf('\n');
		if(delimiterPos > 0) {
			title = msg.substring(0, delimiterPos);
			msg = msg.substring(delimiterPos + 1, msg.length());
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		manager.notify(1, builder.build());
	}
}
