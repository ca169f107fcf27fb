/*
 * Base screen for the passenger activities: it wires the header's menu button to a show-or-hide
 * toggle of the slide menu, checks for a network, shows a one-button message dialog and writes the
 * location mode setting. The menu field is the only state the toggle and its callers share.
 * initHeaderPassenger must run after the layout holding btn_menu and ll_slide_menu is set, since
 * both are found by id.
 */
package com.it.taxiseguro;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.it.taxiseguro.utils.AppSession;

public class BaseActivity extends FragmentActivity {
	/** 1 while the slide menu is open. */
	protected int menu = 0;
	protected AppSession appSession;
	protected InputMethodManager mgr;

	public void initHeaderPassenger(Context context) {
		// The listener calls slideMenu, so this button and any other caller of slideMenu flip the
		// same menu field.
		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideMenu();
			}
		});
	}

	/** Opens the slide menu, or closes it when it is open. */
	public void slideMenu() {
		// Flipping between 0 and 1 keeps menu in that range; any other value becomes 1 on the next
		// call.
		menu = menu == 1 ? 0 : 1;
		findViewById(R.id.ll_slide_menu).setVisibility(
				menu == 1 ? View.VISIBLE : View.GONE);
	}

	public boolean isNetworkAvailable() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network gives null, which counts as offline; a network that exists but is not
		// yet connected also counts as offline.
		return network != null && network.isConnected();
	}

	/** Shows msg with an OK button that closes the dialog, and this screen too when close is true. */
	public void dialogOK(Context context, String msg, final boolean close) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_box_ok);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(Html.fromHtml(msg));
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed before finish, so it is not left open on a closing
				// screen.
				if (close) {
					finish();
				}
			}
		});
		dialog.show();
	}

	/** Puts the device's location mode back to mode, where the app may write it. */
	public void defaultGPSSettings(Context context, int mode) {
		// Any exception, such as a refused permission, is printed and swallowed, so callers get no
		// sign of whether the mode changed.
		try {
			Settings.Secure.putInt(context.getContentResolver(),
					Settings.Secure.LOCATION_MODE, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
