/*
 * Handles the device-admin lifecycle for the sleep timer. When the user is about to revoke admin
 * rights, it supplies a string resource as the warning text. Once rights are revoked, it cancels
 * the pending TimerAlarm broadcast and resets the stored alarm time to 0. It then shows a notice,
 * since the countdown can no longer lock the screen.
 */
package com.garvevan.settopbox.sleeptimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AdminReceiver extends DeviceAdminReceiver {
    public AdminReceiver() {
        super();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.admin_revoke_msg);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, TimerAlarm.class);
        // Cancel only finds the alarm if this PendingIntent matches the one MainActivity
        // scheduled: same TimerAlarm target and request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // Storing 0 means "no alarm", so MainActivity.restoreFromAlarm shows 0 minutes next time.
        AlarmPreferences.getInstance(context).setNextAlarm(0);
        Toast.makeText(context, context.getString(R.string.admin_deactivated), Toast.LENGTH_SHORT).show();
    }
}
