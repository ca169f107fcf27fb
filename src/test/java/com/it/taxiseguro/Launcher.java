/*
 * Runs the app's launcher activity under Robolectric from JUnit and prints what the screen shows
 * after each scripted step. start logs in, gives a position fix unless told not to, builds the
 * activity named by the launch intent, lets it run for three seconds, then plays the taps script.
 * After each step the app runs for one second and the screen is dumped. The print methods walk the
 * view tree, any showing dialog, the map, the latest toast and started activities, so the output
 * reads as a text snapshot.
 */
package com.it.taxiseguro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone would (see README): -Dws the web services directory, -Dfix gps,
 * network or none, -Dtaps what the user then does, separated by ";".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	Activity activity;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The session must be written before the activity is built, so that its first reads find a
		// logged-in passenger.
		Phone.login(System.getProperty("ws", "http://127.0.0.1:8080/"));
		String fix = System.getProperty("fix", "gps");
		if (!fix.equals("none")) {
			// -Dfix is passed straight through as the provider name, so gps or network works, and
			// none leaves the device without a last known position.
			Phone.fix(fix, Phone.LAT, Phone.LNG);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launch intent, so the run follows whichever activity
		// the manifest marks as launcher.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		activity = controller.setup().get();
		Phone.run(3000);
		print("started " + activity.getClass().getSimpleName());
		for (String tap : System.getProperty("taps", "").split(";")) {
			// Splitting into at most three words keeps spaces in the last one: "type et_address
			// Calle 5" gives type, et_address and "Calle 5".
			String[] word = tap.trim().split(" ", 3);
			// An empty -Dtaps splits into one empty word, so no steps run, and doubled ;
			// separators are skipped the same way.
			if (word[0].isEmpty()) {
				continue;
			} else if (word[0].equals("back")) {
				activity.onBackPressed();
			} else if (word[0].equals("wait")) {
				// wait takes seconds, so wait 12 runs 12000 ms of app time.
				Phone.run(Long.parseLong(word[1]) * 1000);
			} else if (word[0].equals("restart")) {
				// Leaving and coming back: the same activity passes through pause, stop, restart,
				// start and resume without being recreated.
				controller.pause().stop().restart().start().resume();
			} else if (word[0].equals("offline")) {
				Phone.offline();
			} else if (word[0].equals("set")) {
				SharedPreferences.Editor session = app.getSharedPreferences("TaxiSeguro", 0).edit();
				// set key value writes straight into the session, storing true or false as
				// booleans and anything else as a string, so set logout true and set rideStatus 1
				// both work.
				if (word[2].matches("true|false")) {
					session.putBoolean(word[1], Boolean.parseBoolean(word[2])).commit();
				} else {
					session.putString(word[1], word[2]).commit();
				}
			} else if (word[0].equals("drag")) {
				Phone.drag(activity, Double.parseDouble(word[1]), Double.parseDouble(word[2]));
			} else {
				// For a one-word step the word itself is the id name, so btn_card and tap btn_card
				// click the same view; an unknown name gives id 0.
				View view = Phone.find(activity, app.getResources().getIdentifier(
						word.length > 1 ? word[1] : word[0], "id", app.getPackageName()));
				if (view == null) {
					System.out.println("== no view " + tap);
					// A missing view skips both the one-second run and the dump for this step.
					continue;
				} else if (word[0].equals("type")) {
					((TextView) view).setText(word[2]);
				} else if (word[0].equals("pick")) {
					((Spinner) view).setSelection(Integer.parseInt(word[2]));
				} else {
					// Any first word other than type or pick just clicks the view.
					view.performClick();
				}
			}
			// Each step gets one second of app time, so work it starts can finish before the dump.
			Phone.run(1000);
			print("after " + tap.trim());
		}
	}

	void print(String title) {
		// A finishing activity is marked, so a closed screen shows in the log.
		System.out.println("== " + title + (activity.isFinishing() ? " (screen closed)" : ""));
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only while it is showing.
		if (dialog != null && dialog.isShowing()) {
			System.out.println(" dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (activity instanceof PassengerHome) {
			GoogleMap map = Phone.map(activity);
			System.out.println(" map: camera " + map.getCameraPosition().target.latitude + ","
					+ map.getCameraPosition().target.longitude);
			// Hidden markers are listed too, flagged as hidden.
			for (Marker marker : map.markers) {
				System.out.println("  car at " + marker.getPosition().latitude + ","
						+ marker.getPosition().longitude + (marker.isVisible() ? "" : " (hidden)"));
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println(" toast: " + ShadowToast.getTextOfLatestToast());
			// The reset keeps the same toast from being printed again after the next step.
			ShadowToast.reset();
		}
		// getNextStartedActivity removes each intent it returns, so every started screen is
		// printed once.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println(" opened: " + started.getComponent().getShortClassName() + " " + started.getExtras());
		}
	}

	void print(View view, String indent) {
		// A view counts as own when its id belongs to the app's package; framework ids and NO_ID
		// (-1) do not.
		boolean own = view.getId() > 0
				&& view.getResources().getResourcePackageName(view.getId()).equals(activity.getPackageName());
		// Own views print by id name even when hidden, while other views print only as visible
		// TextViews with text, labelled text.
		if (own || view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(indent + (own ? view.getResources().getResourceEntryName(view.getId()) : "text")
					+ (view instanceof TextView ? ": \"" + ((TextView) view).getText() + "\"" : "")
					+ (view.isShown() ? "" : " (hidden)") + (view.isEnabled() ? "" : " (disabled)"));
		}
		// Children are visited whatever was printed for their parent, all at the same indent, so
		// own views inside an unprinted layout still show.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
