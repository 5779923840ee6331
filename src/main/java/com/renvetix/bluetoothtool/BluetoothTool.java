/*
 * Wraps the default Bluetooth adapter for a two-role RFCOMM text link: a client calls
 * connectToService with a peer address, a server calls startService and blocks until one peer
 * connects, and both then exchange UTF-8 strings over the socket's streams. Turning the radio on
 * or off, discovery and the discoverable request go straight to the adapter, while found devices
 * are collected as name/address maps that callers add through addDeviceOfDiscovery. Readers return
 * the text "#connectbreak#" instead of data when a stream is missing, ended or failing, so callers
 * compare against it. closeAllConnect closes every stream and socket but leaves the fields set.
 */
package com.renvetix.bluetoothtool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

//此处为接口设计，不要再次编写ui方面的东西。
public class BluetoothTool {
	/**
	 * Passed as EXTRA_DISCOVERABLE_DURATION, so a granted request keeps the device visible for 120
	 * seconds.
	 */
	private final int BLUETOOTHDISTIME = 120; // 蓝牙可被搜索时间，单位秒
	private final String TAG = "bluetoottool";
	/**
	 * Both roles must use the same UUID, because connectToService looks up the record that
	 * startService registers under it.
	 */
	private final UUID MYUUID = UUID
			.fromString("00001104-0000-1000-8000-00805F9834FB"); // 本地设备的uuid
	private Context context;
	private boolean bluetoothClientState = false; // 客户端蓝牙连接状态
	private boolean bluetoothServiceState = false; // 服务端蓝牙连接状态
	/**
	 * Filled only by addDeviceOfDiscovery; getDeviceDiscovery hands out this same list object, so
	 * cleanAllDeviceOfDiscovery also empties what callers hold.
	 */
	private ArrayList<HashMap<String, Object>> discoveryInfoArrayList = new ArrayList<HashMap<String, Object>>(); // 搜素到的蓝牙设备信息列表
	private ArrayList<HashMap<String, Object>> pairedInfoArrayList; // 已经配对的蓝牙设备信息列表
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Looked up on the first connectToService call and kept, so later calls reuse it whatever
	 * address they pass.
	 */
	private BluetoothDevice connectDevice; // 蓝牙客户端与其通信的设备
	/**
	 * Client and server roles share this one field, so getClientState and getServiceState report
	 * whichever connection was opened last.
	 */
	private BluetoothSocket bluetoothSocket; // 客户端与服务器通信的socket
	/**
	 * The FromService pair is set by connectToService (client role) and the FromClient pair by
	 * startService (server role); each read and send method checks only its own pair.
	 */
	private InputStream bluetoothOfinputStreamFromService;// 从远程服务器端读取数据
	private OutputStream bluetoothOfoutputStreamFromService; // 往远程服务器端写数据
	private InputStream bluetoothOfInputStreamFromClient; // 从远程客户端读取数据
	private OutputStream bluetoothOfOutputStreamFromClient; // 往远程客户端写数据
	private BluetoothServerSocket bluetoothServerSocket; // 服务器监听socket

	public BluetoothTool(Context context) {
		this.context = context;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	// 打开以及关闭蓝牙
	public boolean openBluetooth() {
		// enable() only starts switching the radio on, so the adapter may still be off right
		// after; true is returned either way.
		if (bluetoothAdapter.isEnabled() == false) {
			bluetoothAdapter.enable();
		}
		return true;
	}

	/**
	 * Reports the result of disable() only when the radio is on; an adapter that is already off
	 * counts as success.
	 */
	public boolean closeBluetooth() {
		if (bluetoothAdapter.isEnabled())
			return bluetoothAdapter.disable();
		else
			return true;
	}

	// 寻找设备
	public boolean discoveryBluetooth() {
		if (bluetoothAdapter.isEnabled()) {
			// A running scan is cancelled first so startDiscovery begins a fresh one.
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
				return bluetoothAdapter.startDiscovery();
			}
			return bluetoothAdapter.startDiscovery();
		} else {
			return false;
		}
	}

	// 停止搜索
	public boolean stopDiscoveryBluetooth() {
		if (bluetoothAdapter.isEnabled() && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		return true;
	}

	// 请求设置为可被搜索
	public boolean ensureDiscoveryable() {
		// False comes back both when Bluetooth is off and when the device is already discoverable,
		// so false alone does not tell which.
		if (bluetoothAdapter.isEnabled()
				&& bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					BLUETOOTHDISTIME);
			// The system shows the request to the user; this call does not wait for the answer.
			context.startActivity(discoverableIntent);
		} else {
			return false;
		}
		return true;
	}

	// 获取搜索到的蓝牙设备的数据
	public void addDeviceOfDiscovery(String name, String address) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("name", name);
		hashMap.put("address", address);
		discoveryInfoArrayList.add(hashMap);
	}

	public ArrayList<HashMap<String, Object>> getDeviceDiscovery() {
		return discoveryInfoArrayList;
	}

	public void cleanAllDeviceOfDiscovery() {
		discoveryInfoArrayList.clear();
	}

	// 获取已经存在列表配对的蓝牙设备信息
	public ArrayList<HashMap<String, Object>> getAndUpdataAlreadyBondedDevicesOfNameAndAddress() {
		// A new list is built from the adapter's bonded set on each call and is not kept; an empty
		// set gives an empty list.
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		Set<BluetoothDevice> bluetoothDevicesSet = bluetoothAdapter
				.getBondedDevices();
		if (bluetoothDevicesSet.size() > 0) {
			for (BluetoothDevice bd : bluetoothDevicesSet) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("name", bd.getName());
				hashMap.put("address", bd.getAddress());
				arrayList.add(hashMap);
			}
			return arrayList;
		}
		return arrayList;
	}

	// 连接服务器
	public boolean connectToService(String address) {
		// Discovery is stopped first because a running scan slows down connecting.
		stopDiscoveryBluetooth();
		if (connectDevice == null)
			connectDevice = bluetoothAdapter.getRemoteDevice(address);
		// When a socket already exists the connect step is skipped and false is returned, so a
		// second call after a successful connect reports false.
		if (bluetoothSocket == null) {
			try {
				// connect() blocks this thread until the link is up or fails with IOException.
				bluetoothSocket = connectDevice
						.createRfcommSocketToServiceRecord(MYUUID);
				// 连接服务端
				bluetoothSocket.connect();
				Log.d(TAG, "蓝牙连接成功");
				bluetoothOfinputStreamFromService = bluetoothSocket
						.getInputStream();
				bluetoothOfoutputStreamFromService = bluetoothSocket
						.getOutputStream();
				return true;
			} catch (IOException e) {
				Log.d(TAG, "连接远程服务失败");
				e.printStackTrace();
				// A failed socket can't connect again, so it is closed and dropped for the next try.
				try {
					if (bluetoothSocket != null)
						bluetoothSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				bluetoothSocket = null;
			}
		}
		return false;
	}

	// 发送数据给服务端
	public boolean sendDataToService(String data) {
		if (bluetoothOfoutputStreamFromService != null) {
			try {
				// Text goes out as raw UTF-8 bytes with no length or delimiter, so the peer's read
				// returns whatever bytes have arrived together.
				bluetoothOfoutputStreamFromService.write(data.getBytes("utf-8"));
				Log.d(TAG, "数据发送成功");
				return true;
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, "数据发送失败");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "连接已经断开");
		}
		return false;
	}

	// 从服务端获取数据
	public String getDataFromService() {
		if (bluetoothOfinputStreamFromService != null) {
			try {
				// One read takes at most 1024 bytes, so longer text comes back over several calls;
				// 1500 bytes sent at once needs at least two reads, such as 1024 then 476.
				byte[] receivebuf = new byte[1024];
				// Blocks until bytes arrive, the stream ends (-1) or the link fails.
				int len = bluetoothOfinputStreamFromService.read(receivebuf);
				if (len < 0) // 对方已关闭连接
					return "#connectbreak#";
				String str = new String(receivebuf, 0, len, "utf-8");
				return str;
			} catch (IOException e) {
				e.printStackTrace();
				return "#connectbreak#";
			}

		} else {
			Log.d(TAG, "bluetoothOfinputStreamFromService 为空");
			return "#connectbreak#";
		}
	}

	// 启动服务器
	public boolean startService() {
		// 创建socket
		try {
			// The listening socket is created once and reused by later calls.
			if (bluetoothServerSocket == null) {
				bluetoothServerSocket = bluetoothAdapter
						.listenUsingRfcommWithServiceRecord("smarthome",
								MYUUID);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		// 等待蓝牙连接
		try {
			Log.d(TAG, "正在等待客户端连接");
			// Blocks until a client using the same UUID connects, then stores that link in the
			// shared socket field.
			bluetoothSocket = bluetoothServerSocket.accept();
			// 打开输入输出流
			Log.d(TAG, "客户端已经连接好了");
			bluetoothOfInputStreamFromClient = bluetoothSocket.getInputStream();
			bluetoothOfOutputStreamFromClient = bluetoothSocket
					.getOutputStream();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "服务端开启失败");
			e.printStackTrace();
		}
		return false;

	}

	// 发送给客户端数据
	public boolean sendDataToClient(String data) {
		// Stays null until startService has accepted a client, so sends before that return false.
		if (bluetoothOfOutputStreamFromClient != null) {
			try {
				bluetoothOfOutputStreamFromClient.write(data.getBytes("utf-8"));
				Log.d(TAG, "发送给客户端的数据发送成功");
				return true;
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, "发送给客户端的数据发送失败");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	// 获取客户端数据
	public String getDataFromClient() {

		if (bluetoothOfInputStreamFromClient != null) {
			byte[] receivebuf = new byte[1024];
			int len;
			try {
				len = bluetoothOfInputStreamFromClient.read(receivebuf);
				if (len < 0) // 对方已关闭连接
					return "#connectbreak#";
				String str = new String(receivebuf, 0, len, "utf-8");
				return str;
			} catch (IOException e) {
				e.printStackTrace();
				return "#connectbreak#";
			}
			
		}
		return "#connectbreak#";

	}

	// 关闭所有连接
	public void closeAllConnect() {
		// Each close has its own try so one failure does not stop the rest; streams are closed
		// before the sockets.
		if (bluetoothOfInputStreamFromClient != null) {
			try {
				bluetoothOfInputStreamFromClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bluetoothOfinputStreamFromService != null) {
			try {
				bluetoothOfinputStreamFromService.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bluetoothOfOutputStreamFromClient != null) {
			try {
				bluetoothOfOutputStreamFromClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bluetoothOfoutputStreamFromService != null) {
			try {
				bluetoothOfoutputStreamFromService.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bluetoothServerSocket != null) {
			try {
				bluetoothServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 判断蓝牙是否可用
	public boolean isEnabled() {
		return bluetoothAdapter.isEnabled();
	}
	//获取客户端蓝牙与服务端连接状态
	public boolean getClientState(){
		if (bluetoothAdapter!=null&&bluetoothSocket!=null&&bluetoothSocket.isConnected()) {
			return true;
		}
		return false;
	}
		

	//获取服务端蓝牙服务状态
	public boolean getServiceState() {
		// Tests the same shared socket as getClientState, so the two methods always agree.
		if (bluetoothAdapter!=null&&bluetoothSocket!=null&&bluetoothSocket.isConnected()) {
			return true;
		}
		return false;
	}
	//获取本机蓝牙名字以及地址
		public String getBluetoothName(){
			
			// Name and address are joined with CRLF, giving two lines of text.
			return bluetoothAdapter.getName()+"\r\n"+bluetoothAdapter.getAddress();
		}
}
