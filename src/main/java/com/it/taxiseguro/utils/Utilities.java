/*
 * Device helpers bound to one Context: getIMEIorDeviceId returns the ANDROID_ID secure setting,
 * and startPairingService starts PairingService through that context.
 */
package com.it.taxiseguro.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class Utilities {
	private Context context;

	public Utilities(Context context) {
		this.context = context;
	}

	public String getIMEIorDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public void startPairingService() {
		context.startService(new Intent(context, PairingService.class));
	}
}
