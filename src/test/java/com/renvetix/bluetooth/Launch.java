package com.renvetix.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

// Test helper: opens the screens as a user does, from the launcher the manifest names, and plays the radio.
final class Launch {
	static SelectFunctionActivity launcher() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.renvetix.bluetooth");
		return Robolectric.buildActivity(SelectFunctionActivity.class, launch).setup().get();
	}

	// clicks a view and returns the intent of the activity that it started
	static Intent press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	static MainActivity deviceScreen() {
		return Robolectric.buildActivity(MainActivity.class, press(launcher(), R.id.clientcbutton)).setup().get();
	}

	// the device screen with the radio on, once the enable broadcast has shown its panel
	static MainActivity openDeviceScreen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity main = deviceScreen();
		View panel = main.findViewById(R.id.alldisplay);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		return main;
	}

	static Switch radioSwitch(Activity main) {
		return (Switch) main.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
	}

	static BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// idles the main looper until the condition holds, failing after ten seconds
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not met within ten seconds");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
