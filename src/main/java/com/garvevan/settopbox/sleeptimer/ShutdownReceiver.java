/*
 * Receiver that clears the sleep timer on whatever broadcast it is registered for. It builds the
 * TimerAlarm PendingIntent the same way the scheduler does and looks for an existing match. It
 * then cancels the alarm and resets the stored time to 0.
 */
package com.garvevan.settopbox.sleeptimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, TimerAlarm.class);
		// Matches by TimerAlarm target and request code 0, as in MainActivity.scheduleTimer.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// FLAG_NO_CREATE looks up a matching PendingIntent without creating one, returning null
		// when none exists.
		if (PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null)
		{
			//Sleep Timer alarm is set, cancel it and reset the next alarm time
			manager.cancel(pendingIntent);
			// Resetting to 0 keeps MainActivity from later showing minutes for a cancelled alarm.
			AlarmPreferences.getInstance(context).setNextAlarm(0);
		}
	}
}
