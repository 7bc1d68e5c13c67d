/*
 * Logs the current user out through the shared IxiAuth instance on any broadcast this receiver
 * gets, whatever the intent holds.
 */
package com.jalrono.lib.auth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrono.lib.auth.IxiAuth;

public class EnvironmentChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		IxiAuth.getInstance().logout();
	}
}
