/*
 * Checks the launcher's two buttons: the client button opens MainActivity with its device list and
 * radio switch, and the server button opens ChatActivity in server mode.
 */
package com.renvetix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.renvetix.chat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensDeviceScreenAndServerChat() {
		SelectFunctionActivity start = Launch.launcher();

		Intent client = Launch.press(start, R.id.clientcbutton);
		assertEquals(MainActivity.class.getName(), client.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, client).setup().get();
		assertNotNull(main.findViewById(R.id.discoverydevicelistview));
		assertNotNull(Launch.radioSwitch(main));

		Intent server = Launch.press(start, R.id.servicebutton);
		assertEquals(ChatActivity.class.getName(), server.getComponent().getClassName());
		// Server mode is signalled by the function extra equal to 1.
		assertEquals(1, server.getExtras().getInt("function"));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, server).setup();
		assertNotNull(chat.get().findViewById(R.id.msg_list_view));
		// Destroyed so the chat is torn down before the test ends.
		chat.destroy();
	}
}
