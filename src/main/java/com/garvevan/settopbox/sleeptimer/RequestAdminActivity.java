/*
 * Asks the user to grant device-admin rights, which the countdown needs to lock the screen. The OK
 * button opens the system ACTION_ADD_DEVICE_ADMIN screen, naming AdminReceiver and adding an
 * explanation. On RESULT_OK it reopens MainActivity and closes. On any other result it shows a
 * notice and stays open, so the user can retry or cancel.
 */
package com.garvevan.settopbox.sleeptimer;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class RequestAdminActivity extends Activity
{
	/**
	 * Only used to match the reply in onActivityResult; any value works while both places agree.
	 */
	private static final int REQUEST_ENABLE_ADMIN = 15;

	private Button okButton;
	private Button cancelButton;

	private void requestDeviceAdmin()
	{
		// Must name the same AdminReceiver that MainActivity checks with isAdminActive, or the
		// grant would not be recognised.
		ComponentName devAdminReceiver = new ComponentName(getApplicationContext(), AdminReceiver.class);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description));
		startActivityForResult(intent, REQUEST_ENABLE_ADMIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ENABLE_ADMIN)
		{
			if (resultCode == RESULT_OK)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.rights_confirmed), Toast.LENGTH_SHORT).show();
				// MainActivity checks isAdminActive again on create, and with it active goes on to
				// restore the timer.
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
			else
			{
				// The activity stays open so OK can be pressed again.
				Toast.makeText(getApplicationContext(), getString(R.string.rights_canceled), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_admin);
		okButton = findViewById(R.id.admin_ok_btn);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				requestDeviceAdmin();
			}
		});
		cancelButton = findViewById(R.id.admin_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish(); // close application
			}
		});
	}
}
