/*
 * Robolectric tests for the device screen, each opened from the launcher through Launch with two
 * bonded devices already set on the shadow radio. They drive the radio switch, the scan button
 * with ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts, the visibility checkbox with its
 * countdown, and row taps. They then check the lists, labels and chat intents that result. Rows
 * are compared as sets of "name address" strings, so list order never matters.
 */
package com.renvetix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renvetix.chat.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
	private BluetoothAdapter radio;
	private BluetoothDevice headset;

	/**
	 * The headset is kept in a field so the scan test can rebroadcast a device that is already
	 * bonded.
	 */
	@Before
	public void pairTwoDevices() {
		radio = BluetoothAdapter.getDefaultAdapter();
		radio.setName("我的手机");
		shadowOf(radio).setAddress("AA:BB:CC:DD:EE:FF");
		headset = Launch.device("00:11:22:33:44:01", "耳机", BluetoothDevice.BOND_BONDED);
		BluetoothDevice speaker = Launch.device("00:11:22:33:44:02", "音箱", BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(headset);
		bonded.add(speaker);
		shadowOf(radio).setBondedDevices(bonded);
	}

	// each row of a device list as "name address"
	private static Set<String> rows(ListView list) {
		// Builds each row through the adapter as the list would, reading its name and address
		// views.
		Set<String> rows = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.bluedtoothevicename)).getText() + " "
					+ ((TextView) row.findViewById(R.id.bluetoothdeviceaddress)).getText());
		}
		return rows;
	}

	@Test
	public void switchTurnsRadioOnShowingPanelAndOffHidingIt() {
		shadowOf(radio).setEnabled(false);
		MainActivity main = Launch.deviceScreen();
		Switch radioSwitch = Launch.radioSwitch(main);
		View panel = main.findViewById(R.id.alldisplay);
		ListView paired = (ListView) main.findViewById(R.id.displaydeviceinfo_list);
		assertFalse(radioSwitch.isChecked());
		// With the radio off, the panel starts INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, panel.getVisibility());

		radioSwitch.setChecked(true);
		assertTrue(radio.isEnabled());
		// The panel appears only after the enable takes effect, so the test idles until it shows.
		Launch.waitFor(() -> panel.getVisibility() == View.VISIBLE);
		// The header joins the radio name and address with CR LF.
		assertEquals("我的手机\r\nAA:BB:CC:DD:EE:FF",
				((TextView) main.findViewById(R.id.bluetoothname)).getText().toString());
		assertEquals(2, paired.getAdapter().getCount());

		// Turning the radio off hides the panel and empties the paired list at once, without any
		// wait.
		radioSwitch.setChecked(false);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(0, paired.getAdapter().getCount());
		assertFalse(radio.isEnabled());
	}

	@Test
	public void startedWithRadioOnListsEachPairedDevice() {
		MainActivity main = Launch.openDeviceScreen();
		assertTrue(Launch.radioSwitch(main).isChecked());
		Set<String> expected = new HashSet<String>();
		expected.add("耳机 00:11:22:33:44:01");
		expected.add("音箱 00:11:22:33:44:02");
		assertEquals(expected, rows((ListView) main.findViewById(R.id.displaydeviceinfo_list)));
	}

	@Test
	public void scanListsUnbondedDevicesFoundUntilFinished() {
		MainActivity main = Launch.openDeviceScreen();
		Button scan = (Button) main.findViewById(R.id.discoveryother);
		ListView found = (ListView) main.findViewById(R.id.discoverydevicelistview);
		CheckBox visible = (CheckBox) main.findViewById(R.id.iscansee);
		// Checked before the scan so the test can see the end of discovery clear it.
		visible.setChecked(true);

		scan.performClick();
		assertTrue(radio.isDiscovering());
		assertEquals("搜索中......", scan.getText().toString());
		assertEquals(0, found.getAdapter().getCount());
		// The headset is bonded, so although it is found it stays out of the list: only the two
		// unbonded devices appear.
		for (BluetoothDevice device : new BluetoothDevice[] {
				Launch.device("00:11:22:33:44:03", "电脑", BluetoothDevice.BOND_NONE),
				Launch.device("00:11:22:33:44:04", "平板", BluetoothDevice.BOND_NONE), headset })
			Launch.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Set<String> expected = new HashSet<String>();
		expected.add("电脑 00:11:22:33:44:03");
		expected.add("平板 00:11:22:33:44:04");
		assertEquals(expected, rows(found));

		scan.performClick(); // still scanning: nothing happens
		assertEquals(expected, rows(found));

		Launch.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Finishing restores the button text and unchecks the visibility box.
		assertEquals("搜索", scan.getText().toString());
		assertFalse(visible.isChecked());
		scan.performClick(); // a new scan starts from an empty list
		assertEquals(0, found.getAdapter().getCount());
	}

	@Test
	public void visibleBoxCountsDownFromTwoMinutesOnEveryCheck() throws InterruptedException {
		MainActivity main = Launch.openDeviceScreen();
		CheckBox visible = (CheckBox) main.findViewById(R.id.iscansee);
		TextView time = (TextView) main.findViewById(R.id.canseetime);
		// Two rounds show that the countdown restarts from 02:00 on every check rather than
		// resuming.
		for (int round = 0; round < 2; round++) {
			visible.setChecked(true);
			// Each check requests discoverability for 120 seconds, which the label shows as 02:00.
			Intent ask = shadowOf(main).getNextStartedActivity();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
			assertEquals(120, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
			Launch.waitFor(() -> time.getText().toString().equals("可见时间　02:00"));
			assertEquals(View.VISIBLE, time.getVisibility());
			Launch.waitFor(() -> time.getText().toString().equals("可见时间　01:59"));
			visible.setChecked(false);
			assertEquals(View.INVISIBLE, time.getVisibility());
		}
		// After the last uncheck the label stays at 01:59 for more than another second, so the
		// countdown has stopped.
		Thread.sleep(1200);
		Launch.waitFor(() -> true);
		assertEquals("可见时间　01:59", time.getText().toString());
	}

	@Test
	public void tappingARowOfEitherListOpensClientChatWithItsAddress() {
		MainActivity main = Launch.openDeviceScreen();
		main.findViewById(R.id.discoveryother).performClick();
		Launch.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				Launch.device("00:11:22:33:44:03", "电脑", BluetoothDevice.BOND_NONE)));
		ListView paired = (ListView) main.findViewById(R.id.displaydeviceinfo_list);
		ListView found = (ListView) main.findViewById(R.id.discoverydevicelistview);
		for (ListView list : new ListView[] { paired, found }) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// Every row of both lists opens ChatActivity in client mode, function 0, carrying
				// that row's address.
				list.performItemClick(row, i, i);
				Intent chat = shadowOf(main).getNextStartedActivity();
				assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
				assertEquals(0, chat.getExtras().getInt("function"));
				assertEquals(((TextView) row.findViewById(R.id.bluetoothdeviceaddress)).getText().toString(),
						chat.getExtras().getString("address"));
			}
		}
	}

	@Test
	public void upArrowLeavesDeviceScreen() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
				Launch.press(Launch.launcher(), R.id.clientcbutton)).setup();
		shadowOf(screen.get()).clickMenuItem(android.R.id.home);
		assertTrue(screen.get().isFinishing());
		// Destroying the screen leaves no receiver registered for ACTION_FOUND.
		screen.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
	}
}
