/*
 * Screen for setting the sleep timer. Without device-admin rights it hands off to
 * RequestAdminActivity and closes. Otherwise it shows the minutes left on any stored alarm. Up and
 * down, from on-screen arrows or the D-pad, change the minutes in steps of 15 within 0..240; the
 * progress bar holds the chosen value. Confirming sets a one-shot RTC_WAKEUP alarm that broadcasts
 * to TimerAlarm, or cancels it when 0 is chosen. The trigger time is saved in AlarmPreferences,
 * where the receivers can clear it and this screen can restore it.
 */
package com.garvevan.settopbox.sleeptimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity
{
	private ProgressBar progressBar;
	private TextView countText;
	private ImageView upArrow;
	private ImageView downArrow;

	private static int stepMinutes = 15;
	/**
	 * -1 means no alarm was pending when the screen opened; otherwise it holds the restored
	 * minutes, used to tell whether confirming changed anything.
	 */
	private int scheduledMinutes = -1;

	private void restoreFromAlarm()
	{
		// Max must be set before any step, since increaseTimer compares against it.
		progressBar.setMax(4 * 60); //4 hours
		long nextAlarmTimestamp = AlarmPreferences.getInstance(this).getNextAlarm();
		if (nextAlarmTimestamp != 0)
		{
			long timeLeftMillis = nextAlarmTimestamp - System.currentTimeMillis();
			// toMinutes truncates, so 5,399,000 ms shows 89. ProgressBar clamps an already-passed
			// time to 0 and anything above 240 to 240.
			progressBar.setProgress((int) TimeUnit.MILLISECONDS.toMinutes(timeLeftMillis));
			scheduledMinutes = progressBar.getProgress();
		}
		else
		{
			progressBar.setProgress(0);
		}
		String text = String.format(Locale.getDefault(), "%d", progressBar.getProgress());
		countText.setText(text);
	}

	private void increaseTimer()
	{
		if (progressBar.getProgress() == progressBar.getMax())
			return;
		// A restored value need not be a multiple of 15; from 232 one step gives 247, which
		// ProgressBar clamps to 240.
		progressBar.setProgress(progressBar.getProgress() + stepMinutes);
		String text = String.format(Locale.getDefault(), "%d", progressBar.getProgress());
		countText.setText(text);
	}

	private void decreaseTimer()
	{
		if (progressBar.getProgress() == 0)
			return;
		// From a restored 7, one step gives -8, clamped by ProgressBar to 0.
		progressBar.setProgress(progressBar.getProgress() - stepMinutes);
		String text = String.format(Locale.getDefault(), "%d", progressBar.getProgress());
		countText.setText(text);
	}

	private void scheduleTimer()
	{
		// Schedule the Timer Alarm
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(this, TimerAlarm.class);
		// Same target and request code 0 as the receivers use, so they can cancel it. set() below
		// replaces any earlier alarm for this PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (progressBar.getProgress() == 0)
		{
			alarmManager.cancel(pendingIntent);
			AlarmPreferences.getInstance(this).setNextAlarm(0);
			Toast.makeText(this, getString(R.string.timer_canceled), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// E.g. 45 minutes gives now + 2,700,000 ms.
			long triggerTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(progressBar.getProgress());
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
			AlarmPreferences.getInstance(this).setNextAlarm(triggerTime);
			Date date = new Date(triggerTime);
			// 24-hour clock time of the trigger for the confirmation toast.
			String text = new SimpleDateFormat("HH:mm").format(date);
			Toast.makeText(this, getString(R.string.timer_sch_at) + " " + text, Toast.LENGTH_SHORT).show();
		}
		// Both branches close the screen once the choice is applied.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progressBar = findViewById(R.id.timer_progress);

		countText = findViewById(R.id.timer_count);
		countText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// With no alarm pending, confirming schedules. If the value still equals the
				// restored minutes, the screen just closes and the original trigger time is kept.
				// Any other value reschedules counting from now.
				if (scheduledMinutes == -1)
				{
					scheduleTimer();
				}
				else if (scheduledMinutes == progressBar.getProgress())
				{
					onBackPressed();
				}
				else
				{
					scheduleTimer();
				}
			}
		});

		upArrow = findViewById(R.id.up_arrow);
		upArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				increaseTimer();
			}
		});

		downArrow = findViewById(R.id.down_arrow);
		downArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				decreaseTimer();
			}
		});

		//Transparent activity base
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Check if we have a Device Administrator rights
		DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		ComponentName devAdminReceiver = new ComponentName(getApplicationContext(), AdminReceiver.class);
		// A missing policy service is treated the same as lacking admin rights.
		if ((devicePolicy == null) || !devicePolicy.isAdminActive(devAdminReceiver))
		{
			// Finishing here keeps back from returning to a timer screen that could never lock the
			// device.
			startActivity(new Intent(this, RequestAdminActivity.class));
			finish();
		}
		else
		{
			restoreFromAlarm();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The timer keys return false; only unhandled keys take the superclass result.
		boolean result = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
			{
				increaseTimer();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				decreaseTimer();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				// Same confirm rule as the count text's click handler.
				if (scheduledMinutes == -1)
				{
					scheduleTimer();
				}
				else if (scheduledMinutes == progressBar.getProgress())
				{
					onBackPressed();
				}
				else
				{
					scheduleTimer();
				}
				break;
			}
			default:
			{
				result = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return result;
	}
}
