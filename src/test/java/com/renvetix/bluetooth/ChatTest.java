/*
 * Robolectric tests that drive the chat as client and as server over shadowed Bluetooth sockets.
 * Each scenario opens the screens through Launch, feeds the peer's replies into the socket's input
 * feeder from a Peer thread, and reads what the app wrote from the socket's output sink. The app
 * reads and connects on its own threads, so most checks idle the main looper in a loop through
 * Launch.waitFor, and the thread helper reads ChatActivity's thread fields by name to see when
 * they block or end. ListeningRadio keeps its values in static fields, so tests clear serverSocket
 * before each new server chat.
 */
package com.renvetix.bluetooth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetix.bluetoothtool.BluetoothTool;
import com.renvetix.chat.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Service UUID the app must both listen under and connect with; the tests create their
	 * expected sockets with it and compare recorded listens against it.
	 */
	static final UUID APP_UUID = UUID.fromString("00001104-0000-1000-8000-00805F9834FB");
	static final String BREAK = "对方已经不在线，请回到主界面重新配对连接";
	private BluetoothAdapter radio;
	private ChatActivity chat;
	private BluetoothSocket socket;

	// the radio, remembering the record that the app listens under
	@Implements(BluetoothAdapter.class)
	public static class ListeningRadio extends ShadowBluetoothAdapter {
		static String name;
		static UUID uuid;
		static BluetoothServerSocket serverSocket;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Refusing to listen while the radio is off is what lets
			// missingOrClosedLinkReadsAsBreakAndSendsFail see startService return false.
			if (!isEnabled())
				throw new IOException("the radio is off");
			// These are static so a test can read them after the app's own thread has called this;
			// they outlive a test, which is why serverSocket is nulled before a new wait.
			ListeningRadio.name = name;
			ListeningRadio.uuid = uuid;
			return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	// the peer phone: writes what it is told from a thread of its own; an empty text ends it, and the link drops
	static class Peer extends Thread {
		/**
		 * Texts queued here are written in order by the peer thread; an empty string is the stop
		 * signal.
		 */
		final BlockingQueue<String> says = new LinkedBlockingQueue<String>();
		final OutputStream out;

		Peer(OutputStream out) {
			this.out = out;
			start();
		}

		@Override
		public void run() {
			try {
				for (String text; !(text = says.take()).isEmpty();) {
					out.write(text.getBytes(UTF_8));
					out.flush();
				}
				// Closing the feeder ends the stream the app reads; chatThenPeerLeaves then
				// expects exactly one offline dialog.
				out.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Before
	public void radio() {
		radio = BluetoothAdapter.getDefaultAdapter();
	}

	private static void assertWaiting(ProgressDialog waiting) {
		assertTrue(waiting.isShowing());
		assertEquals("等待对方连接", shadowOf(waiting).getMessage().toString());
	}

	/**
	 * Counts every dialog shown so far, not just the latest, so a repeated offline dialog would
	 * count 2; String.valueOf turns a missing message into "null", which does not match the
	 * offline text.
	 */
	private static int dialogsSaying(String message) {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (message.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage())))
				count++;
		return count;
	}

	// the client chat, opened by tapping the paired server's row and connected
	private void openClientChat() throws IOException {
		BluetoothDevice server = Launch.device("00:11:22:33:44:01", "服务端", BluetoothDevice.BOND_BONDED);
		shadowOf(radio).setBondedDevices(Collections.singleton(server));
		MainActivity main = Launch.openDeviceScreen();
		((ListView) main.findViewById(R.id.displaydeviceinfo_list)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The test fetches the socket for APP_UUID itself and blocks its connect, so the client
		// thread parks in WAITING while the waiting dialog is checked.
		socket = server.createRfcommSocketToServiceRecord(APP_UUID);
		shadowOf(socket).blockConnect();
		chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& thread("startThreadOfClient").getState() == Thread.State.WAITING);
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertWaiting(waiting);
		// the server is not listening yet: this try fails, and the next, a second later, gets a new socket
		socket.close();
		ShadowBluetoothDevice.reset();
		// The fresh socket replaces the field, so the chat steps that follow read and write the
		// one that actually connects.
		socket = server.createRfcommSocketToServiceRecord(APP_UUID);
		Launch.waitFor(() -> !waiting.isShowing());
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
	}

	private static String sent(InputStream sink) throws IOException {
		// Takes one read of at most 1024 bytes, enough for the short test texts; a read of -1,
		// meaning the stream ended, gives null, which the back-key test expects once the link is
		// closed.
		byte[] buffer = new byte[1024];
		int length = sink.read(buffer);
		return length < 0 ? null : new String(buffer, 0, length, UTF_8);
	}

	// a message row as the user sees it: "发 text" when sent, "收 text" when received
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		boolean sent = row.findViewById(R.id.LinearLayoutofsend).getVisibility() == View.VISIBLE;
		assertEquals(sent, row.findViewById(R.id.LinearLayoutofreciver).getVisibility() == View.GONE);
		return (sent ? "发 " : "收 ") + ((TextView) row.findViewById(sent ? R.id.senddata : R.id.reciverdata)).getText();
	}

	// two messages each way, then the peer leaves: the offline dialog shows once
	private void chatThenPeerLeaves() throws Exception {
		// The peer writes into the socket's input feeder, which is what the chat reads as incoming
		// data.
		Peer peer = new Peer(shadowOf(socket).getInputStreamFeeder());
		ListView list = (ListView) chat.findViewById(R.id.msg_list_view);
		EditText input = (EditText) chat.findViewById(R.id.input_text);
		String[] texts = { "你好", "在吗" };
		for (int i = 0; i < texts.length; i++) {
			input.setText(texts[i]);
			chat.findViewById(R.id.sendbutton).performClick();
			assertEquals("", input.getText().toString());
			assertEquals(texts[i], sent(shadowOf(socket).getOutputStreamSink()));
			Launch.waitFor(() -> true);
			peer.says.put("回复" + texts[i]);
			// Rows after this round: 2 for i = 0 (sent, reply), 4 for i = 1. The loop below sleeps
			// in 20 ms steps, at most 500 of them, until the reader has posted work to the main
			// looper, without running it.
			int rows = 2 * i + 2;
			// the reply reaches the list on the main thread alone
			for (int t = 0; shadowOf(Looper.getMainLooper()).isIdle() && t < 500; t++)
				Thread.sleep(20);
			// The reply is posted but not yet run, so the list still lacks it: one row in the
			// first round, three in the second.
			assertEquals(rows - 1, list.getAdapter().getCount());
			Launch.waitFor(() -> list.getAdapter().getCount() == rows);
			assertEquals(1, ((Msg) list.getAdapter().getItem(rows - 2)).getType());
			assertEquals("发 " + texts[i], row(list, rows - 2));
			assertEquals(0, ((Msg) list.getAdapter().getItem(rows - 1)).getType());
			assertEquals("收 回复" + texts[i], row(list, rows - 1));
		}
		peer.says.put("");
		peer.join();
		Launch.waitFor(() -> dialogsSaying(BREAK) > 0);
		// Waits over a second and idles again, so any delayed repeat of the offline dialog would
		// be counted.
		Thread.sleep(1200);
		Launch.waitFor(() -> true);
		assertEquals(1, dialogsSaying(BREAK));
	}

	@Test
	public void clientConnectsToTappedDeviceAndChats() throws Exception {
		openClientChat();
		chatThenPeerLeaves();
	}

	@Test
	@Config(shadows = ListeningRadio.class)
	public void serverEnablesRadioListensAndChats() throws Exception {
		shadowOf(radio).setEnabled(false);
		// Cleared because the static field may still hold a socket from an earlier test.
		ListeningRadio.serverSocket = null;
		Intent intent = Launch.press(Launch.launcher(), R.id.servicebutton);
		chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// Checked right after setup, before any wait, so the radio is turned on while the chat is
		// being created.
		assertTrue(radio.isEnabled());
		Launch.waitFor(() -> ListeningRadio.serverSocket != null);
		assertEquals("smarthome", ListeningRadio.name);
		assertEquals(APP_UUID, ListeningRadio.uuid);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(chat).getNextStartedActivity().getAction());
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertWaiting(waiting);

		// Simulates a client arriving on the listening socket; the returned socket is the server
		// side that the chat then uses.
		socket = shadowOf(ListeningRadio.serverSocket).deviceConnected(
				Launch.device("00:11:22:33:44:02", "客户端", BluetoothDevice.BOND_BONDED));
		Launch.waitFor(() -> !waiting.isShowing());
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		chatThenPeerLeaves();
	}

	/**
	 * Reads a ChatActivity field by name; a renamed field fails the test with an AssertionError,
	 * and a field not yet assigned returns null.
	 */
	private Thread thread(String field) {
		try {
			Field f = ChatActivity.class.getDeclaredField(field);
			f.setAccessible(true);
			return (Thread) f.get(chat);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@Config(shadows = ListeningRadio.class)
	public void backKeyAndUpArrowEndThreadsAndCloseTheLink() throws Exception {
		openClientChat();
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launch.waitFor(() -> !thread("readDataFromService").isAlive() && !thread("startThreadOfClient").isAlive());
		assertFalse(socket.isConnected());
		((EditText) chat.findViewById(R.id.input_text)).setText("还在吗");
		chat.findViewById(R.id.sendbutton).performClick();
		// Sending after the close writes nothing, so the sink's read reports end of stream.
		assertEquals(null, sent(shadowOf(socket).getOutputStreamSink()));

		chat = Robolectric.buildActivity(ChatActivity.class, Launch.press(Launch.launcher(), R.id.servicebutton)).setup().get();
		Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Thread server = thread("startThreadOfService");
		shadowOf(chat).clickMenuItem(android.R.id.home);
		assertTrue(chat.isFinishing());
		server.join(5000);
		assertFalse(server.isAlive());

		// connected, the reader waiting on the link: leaving shows no offline dialog
		ListeningRadio.serverSocket = null;
		chat = Robolectric.buildActivity(ChatActivity.class, Launch.press(Launch.launcher(), R.id.servicebutton)).setup().get();
		Launch.waitFor(() -> ListeningRadio.serverSocket != null);
		shadowOf(ListeningRadio.serverSocket).deviceConnected(Launch.device("00:11:22:33:44:02", "客户端", BluetoothDevice.BOND_BONDED));
		Launch.waitFor(() -> thread("readDataFromClient") != null
				&& thread("readDataFromClient").getState() == Thread.State.TIMED_WAITING);
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		thread("readDataFromClient").join(5000);
		Launch.waitFor(() -> true);
		// Leaving on purpose while connected must not count as the peer going offline.
		assertEquals(0, dialogsSaying(BREAK));
	}

	@Test
	@Config(shadows = ListeningRadio.class)
	public void missingOrClosedLinkReadsAsBreakAndSendsFail() {
		// A tool with no link at all: both reads return the break marker, and both sends report
		// false.
		BluetoothTool tool = new BluetoothTool(RuntimeEnvironment.getApplication());
		assertEquals("#connectbreak#", tool.getDataFromService());
		assertEquals("#connectbreak#", tool.getDataFromClient());
		assertFalse(tool.sendDataToService("你好"));
		assertFalse(tool.sendDataToClient("你好"));
		shadowOf(radio).setEnabled(false);
		assertFalse(tool.startService()); // the radio is off: no listening socket, nothing to accept on

		shadowOf(radio).setEnabled(true);
		assertTrue(tool.connectToService("00:11:22:33:44:01"));
		tool.closeAllConnect();
		assertEquals("#connectbreak#", tool.getDataFromService());
		assertFalse(tool.sendDataToService("你好"));
	}
}
