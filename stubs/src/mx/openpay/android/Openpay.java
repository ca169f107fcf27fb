/*
 * Stand-in for the Openpay Android SDK (a payment service; not served here). Its device collector
 * makes a new random device session id on each setup, or none while the device has no network. It
 * approves no payment.
 */
package mx.openpay.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public class Openpay {
	private final DeviceCollector deviceCollector = new DeviceCollector();

	/**
	 * Ignores all three arguments, which the real SDK keeps to address and authenticate its
	 * requests.
	 */
	public Openpay(String merchantId, String apiKey, boolean productionMode) {
	}

	public DeviceCollector getDeviceCollectorDefaultImpl() {
		return deviceCollector;
	}

	public static class DeviceCollector {
		private String errorMessage;

		public String setup(Activity activity) {
			NetworkInfo network = ((ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network == null || !network.isConnected()) {
				errorMessage = "Openpay: no network to register the device";
				return null;
			}
			errorMessage = null;
			return UUID.randomUUID().toString().replace("-", "");
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
