/*
 * Robolectric tests that drive the sleep-timer app through its screens, alarm manager, keyguard
 * and broadcasts. Each test starts from a fresh application with the AlarmPreferences singleton
 * cleared. Helpers then grant device-admin rights, launch the launcher activity, step the minutes
 * with arrows or D-pad keys, and confirm. Alarms are inspected and fired through the shadow
 * AlarmManager, and the main looper is idled so that broadcasts and countdown ticks actually run.
 * The stored next-alarm time is read back to check that scheduling, cancelling, shutdown and admin
 * revocation keep it in step with the real alarm.
 */
package com.garvevan.settopbox.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest
{
	private Application app;
	private AlarmManager alarmManager;
	/**
	 * The admin receiver's component: it is granted rights, expected as the request extra, and
	 * used as the target of the admin broadcasts.
	 */
	private ComponentName admin;

	@Before
	public void setUp() throws Exception
	{
		// Each test has a new application; the preferences singleton must not outlive it.
		Field instance = AlarmPreferences.class.getDeclaredField("instance");
		// A null target is allowed in set because the field is static; setAccessible lets the
		// write through whatever the field's visibility.
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		admin = new ComponentName(app, AdminReceiver.class);
	}

	private void grantAdmin()
	{
		// Marks the receiver as an active admin, so a launch opens the timer screen instead of
		// handing off to the request screen.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
	}

	/** Starts the activity that the launcher intent names, as the launcher does. */
	private Activity launch() throws Exception
	{
		// The launcher activity is resolved from the manifest rather than named, so the tests
		// follow whatever class the launcher would open; setup runs create, start and resume.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private String shown(Activity activity)
	{
		return ((TextView) activity.findViewById(R.id.timer_count)).getText().toString();
	}

	private void press(Activity activity, int keyCode)
	{
		// Both halves of the press are sent, so a handler that acts on either down or up sees it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private long stored()
	{
		// Trigger time in epoch milliseconds; the tests expect 0 once the timer is cancelled.
		return AlarmPreferences.getInstance(app).getNextAlarm();
	}

	/** Sets a timer through the timer screen: minutes / 15 presses up, then confirm. */
	private Activity schedule(int minutes) throws Exception
	{
		Activity activity = launch();
		// Integer division, so schedule(30) gives two presses (30 minutes), and a value such as 20
		// would round down to one press (15 minutes).
		for (int i = 0; i < minutes / 15; i++)
			activity.findViewById(R.id.up_arrow).performClick();
		activity.findViewById(R.id.timer_count).performClick();
		return activity;
	}

	// Job 1
	@Test
	public void launchWithoutAdminRightsRequestsThem() throws Exception
	{
		Activity activity = launch();
		// Without rights, the first screen starts RequestAdminActivity and finishes itself.
		assertEquals(RequestAdminActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	// Job 2: a refused answer keeps the request screen, a granted one opens the timer again.
	@Test
	public void adminRequestRefusedStaysGrantedOpensTimer() throws Exception
	{
		Activity activity = Robolectric.buildActivity(RequestAdminActivity.class).setup().get();
		activity.findViewById(R.id.admin_ok_btn).performClick();
		// The same captured intent is passed back to receiveResult below, so the result matches
		// the request.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.admin_description), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

		// A refusal only shows a toast and keeps the screen, so the user can try again.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.rights_canceled), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.rights_confirmed), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelClosesAdminRequest()
	{
		Activity activity = Robolectric.buildActivity(RequestAdminActivity.class).setup().get();
		activity.findViewById(R.id.admin_cancel_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	// Job 3
	@Test
	public void timerScreenShowsStoredMinutesLeftOverTransparentWindow() throws Exception
	{
		grantAdmin();
		Activity activity = launch();
		assertEquals("0", shown(activity));
		assertFalse(activity.isFinishing());
		// A transparent decor and a translucent window let the timer screen sit over whatever is
		// already showing.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
		assertTrue(activity.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));

		// 44 min 30 s remaining displays as "44", so partial minutes are dropped, not rounded.
		AlarmPreferences.getInstance(app).setNextAlarm(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(44 * 60 + 30));
		assertEquals("44", shown(launch()));
	}

	// Job 4
	@Test
	public void arrowsAndDpadStepByFifteen() throws Exception
	{
		grantAdmin();
		Activity activity = launch();
		activity.findViewById(R.id.up_arrow).performClick();
		assertEquals("15", shown(activity));
		press(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("30", shown(activity));
		activity.findViewById(R.id.down_arrow).performClick();
		assertEquals("15", shown(activity));
		press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("0", shown(activity));
	}

	@Test
	public void minutesStayWithinRangeAndRestoredValueStepsFromItself() throws Exception
	{
		grantAdmin();
		Activity activity = launch();
		activity.findViewById(R.id.down_arrow).performClick();
		assertEquals("0", shown(activity));
		// Seventeen steps from 0 would reach 255, but the count stops at 240 (sixteen steps).
		for (int i = 0; i < 17; i++)
			activity.findViewById(R.id.up_arrow).performClick();
		assertEquals("240", shown(activity));

		AlarmPreferences.getInstance(app).setNextAlarm(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(44 * 60 + 30));
		activity = launch();
		// A restored 44 steps to 59 rather than snapping to 45; four steps down go 59, 44, 29, 14
		// and then to 0 instead of -1.
		activity.findViewById(R.id.up_arrow).performClick();
		assertEquals("59", shown(activity));
		for (int i = 0; i < 4; i++)
			activity.findViewById(R.id.down_arrow).performClick();
		assertEquals("0", shown(activity));
	}

	// Job 5
	@Test
	public void confirmSchedulesAlarmAndCloses() throws Exception
	{
		grantAdmin();
		// Taken before scheduling, so together with the upper bound read afterwards it brackets
		// whatever clock reading the app used.
		long before = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
		Activity activity = schedule(30);
		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before && alarm.getTriggerAtMs() <= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30));
		// The alarm's PendingIntent must target the TimerAlarm receiver.
		assertEquals(TimerAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(alarm.getTriggerAtMs(), stored());
		// The toast shows the trigger time as local HH:mm.
		String at = new SimpleDateFormat("HH:mm").format(new Date(alarm.getTriggerAtMs()));
		assertEquals(app.getString(R.string.timer_sch_at) + " " + at, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmingZeroCancelsAndUnchangedValueJustCloses() throws Exception
	{
		grantAdmin();
		schedule(15);
		long at = stored();
		Activity activity = launch();
		// Confirming the unchanged restored value only closes the screen: no second toast, and the
		// alarm keeps its trigger time.
		press(activity, KeyEvent.KEYCODE_ENTER);
		assertTrue(activity.isFinishing());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(at, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());

		activity = launch();
		// One step down takes the restored value to 0, and confirming 0 cancels the alarm and
		// resets the stored time to 0.
		press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertEquals(0, stored());
		assertEquals(app.getString(R.string.timer_canceled), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	// Jobs 6 and 7
	private ActivityController<CountDownActivity> fireAlarm() throws Exception
	{
		grantAdmin();
		schedule(15);
		// Idling lets the fired alarm's receiver run and start the countdown screen.
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CountDownActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is required because the activity is started from a receiver, not from an
		// activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Built from the captured intent, so the countdown gets exactly what the receiver sent.
		return Robolectric.buildActivity(CountDownActivity.class, started).setup();
	}

	private boolean locked()
	{
		// Serves as evidence that the countdown ended by locking the device.
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	@Test
	public void alarmCountsDownOneMinuteThenLocks() throws Exception
	{
		CountDownActivity activity = fireAlarm().get();
		// The first tick comes a frame after the start, so 30 s on it shows 29.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("29", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
		assertFalse(locked());
		// A further 30 s passes the one-minute mark, so the countdown locks the device and closes.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(locked());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchKeyOrLeavingAbortsCountdown() throws Exception
	{
		// Each call fires its own alarm and countdown, aborted here by a touch, the BACK key and a
		// pause in turn.
		ActivityController<CountDownActivity> touched = fireAlarm();
		touched.get().findViewById(R.id.root).performClick();
		ActivityController<CountDownActivity> keyed = fireAlarm();
		press(keyed.get(), KeyEvent.KEYCODE_BACK);
		ActivityController<CountDownActivity> left = fireAlarm();
		left.pause();
		// Two minutes is well past the one-minute countdown, so any countdown still running would
		// have locked by now.
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertFalse(locked());
		assertTrue(touched.get().isFinishing() && keyed.get().isFinishing() && left.get().isFinishing());
	}

	// Job 8
	@Test
	public void shutdownCancelsTimer() throws Exception
	{
		// Shutdown with no timer set must do nothing harmful and leave no alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

		grantAdmin();
		schedule(15);
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertEquals(0, stored());
	}

	// Job 9
	@Test
	public void revokingAdminWarnsThenStopsTimer() throws Exception
	{
		ResolveInfo info = new ResolveInfo();
		// The receiver's meta-data must declare the force-lock policy, which locking the device
		// requires.
		info.activityInfo = app.getPackageManager().getReceiverInfo(admin, android.content.pm.PackageManager.GET_META_DATA);
		assertTrue(new DeviceAdminInfo(app, info).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));

		final CharSequence[] warning = new CharSequence[1];
		// In an ordered broadcast, the text returned for a disable request arrives in the result
		// extras as EXTRA_DISABLE_WARNING, and the final receiver collects it. The array works
		// around the rule that an anonymous class may only capture effectively final locals.
		app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin), null,
				new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
					}
				}, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.admin_revoke_msg), warning[0]);

		grantAdmin();
		schedule(15);
		// Losing admin rights must cancel the pending alarm, reset the stored time and show a
		// toast.
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertEquals(0, stored());
		assertEquals(app.getString(R.string.admin_deactivated), ShadowToast.getTextOfLatestToast());
	}
}

