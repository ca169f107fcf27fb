/*
 * A started service with no binding: onBind returns null, and count is a public static field
 * shared by every user of the class.
 */
package com.it.taxiseguro.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PairingService extends Service {
	public static int count = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
