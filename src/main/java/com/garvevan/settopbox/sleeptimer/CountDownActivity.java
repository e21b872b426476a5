/*
 * Runs when the alarm fires. It counts down 60 seconds on screen, then locks the device through
 * DevicePolicyManager.lockNow and closes. A tap on the root view, any key press, or the activity
 * being paused or destroyed cancels the countdown and finishes instead. The device therefore locks
 * only if the screen is left untouched for the whole minute.
 */
package com.garvevan.settopbox.sleeptimer;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class CountDownActivity extends Activity
{
	private TextView counterText;
	private View rootView;
	private CountDownTimer timer;

	private DevicePolicyManager devicePolicy;

	private void startCountdown()
	{
		// 60000 ms in total with a tick every 1000 ms; onTick shows whole seconds left, e.g. 59999
		// / 1000 = 59.
		timer = new CountDownTimer(60000, 1000)
		{
			@Override
			public void onFinish()
			{
				devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				// lockNow works only while AdminReceiver is an active device admin, which
				// MainActivity checks before any alarm is set.
				devicePolicy.lockNow();
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished)
			{
				String text = String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000);
				counterText.setText(text);
			}
		}.start();
	}

	private void cancelCountdown()
	{
		// timer is null only before startCountdown has run, so early lifecycle calls do nothing.
		if (timer != null)
		{
			timer.cancel();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_count_down);
		counterText = findViewById(R.id.counter);
		rootView = findViewById(R.id.root);
		rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelCountdown();
			}
		});
		startCountdown();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelCountdown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		cancelCountdown();
		// Returning true consumes every key, so the press only cancels and is not passed to
		// default handling such as back.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		cancelCountdown();
	}
}
