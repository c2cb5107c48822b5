/*
 * Launches MainActivity through Host and prints its screen. Then, for each label in the
 * comma-separated press property, it clicks every button now showing that label. A new permission
 * request after a click is granted on the app's shadow and reported back to the activity as
 * granted. After that, host.serve() runs and the screen is printed again.
 */
package com.braroto.messagespyremover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Starts the app with Robolectric as the device (README's start command). It launches MainActivity
 * as the launcher would and prints what the screen shows. -Dpress=ENABLE,... taps the buttons with
 * those labels in turn, as a person would, accepting any permission prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host host = new Host();
		MainActivity activity = host.launch().get();
		show(host, activity, "Launched");
		PermissionsRequest answered = null;
		// With no press property the split gives one empty label, which the isEmpty check skips,
		// so only the launch screen prints.
		for (String label : System.getProperty("press", "").split(",")) {
			for (int id : new int[] {R.id.left_button, R.id.middle_button, R.id.right_button}) {
				Button button = (Button) activity.findViewById(id);
				if (!label.isEmpty() && label.contentEquals(button.getText())) {
					button.performClick();
					PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
					// The shadow keeps returning the last request, so this identity check stops a
					// later click that asks for nothing from answering it again.
					if (request != null && request != answered) {
						answered = request;
						shadowOf(host.app).grantPermissions(request.requestedPermissions);
						int[] granted = new int[request.requestedPermissions.length];
						Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
						activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
					}
					host.serve();
					show(host, activity, "Pressed " + label);
				}
			}
		}
	}

	private static void show(Host host, MainActivity activity, String step) {
		System.out.println("== " + step + "\n" + Host.screen(activity));
		// Robolectric removes the intent it returns, so each started activity is printed once.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		if (opened != null) {
			System.out.println("Opens: " + (opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getAction()));
		}
		Notification notification = shadowOf(host.service).getLastForegroundNotification();
		if (notification != null) {
			System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
		}
	}
}
