/*
 * Lazily created singleton around the default SharedPreferences. It holds one long: the wall-clock
 * millisecond time when the sleep alarm fires, with 0 meaning none is pending.
 */
package com.garvevan.settopbox.sleeptimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmPreferences
{

	private static AlarmPreferences instance;
	private final SharedPreferences preferences;

	private AlarmPreferences(Context context)
	{
		// Uses the application context because the static instance outlives whichever component
		// first calls getInstance.
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static AlarmPreferences getInstance(Context context)
	{
		if (instance == null)
			instance = new AlarmPreferences(context);
		return instance;
	}

	public long getNextAlarm()
	{
		// Yields 0 when nothing has been stored yet.
		return preferences.getLong("NEXT_ALARM", 0);
	}

	public void setNextAlarm(long timestamp)
	{
		// apply() commits asynchronously, so the caller does not wait for the disk write.
		preferences.edit().putLong("NEXT_ALARM", timestamp).apply();
	}
}
