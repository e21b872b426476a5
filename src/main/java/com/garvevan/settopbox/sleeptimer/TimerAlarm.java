/*
 * Target of the scheduled alarm. When it fires, it opens CountDownActivity, which gives the user a
 * minute to cancel before the screen locks.
 */
package com.garvevan.settopbox.sleeptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerAlarm extends BroadcastReceiver
{
	public TimerAlarm()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent timerIntent = new Intent(context.getApplicationContext(), CountDownActivity.class);
		// A receiver's context is not an activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
		timerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(timerIntent);
	}
}
