/*
 * Drives a Bluetooth settings screen: an action-bar switch turns the adapter on and off, a
 * checkbox makes the device discoverable with a two-minute countdown, a button starts a scan, and
 * two lists show bonded and newly found devices. Broadcasts, including one the activity sends
 * itself, arrive in bluetoothReceiver, which refreshes the lists or posts a message to handler.
 * All countdown and scan-finished view updates happen in handler on the main thread. TimeDisThread
 * and the checkbox listener share timeCanSeeInt, and the scan button's text doubles as the scan
 * state. Tapping a device row in either list opens ChatActivity with that device's address.
 */
package com.renvetix.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.renvetix.bluetoothtool.BluetoothTool;
import com.renvetix.chat.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 放Android各个控件的线性布局
	private LinearLayout alldisplayLayout;
	// 控制打开蓝牙
	private Switch switchOfOnOff;
	// 显示蓝牙名字
	private TextView bluetoothName;
	// 显示时间
	private TextView canSeeTime;
	// 显示配对列表的ListView
	private ListView pairedDeviceInfoListView;
	// 扫描按钮
	private Button discoveryother;
	// 扫描列表
	private ListView discoveryDeviceInfoListView;
	// 是否可见
	private CheckBox iscansee;
	// 蓝牙可见时间
	private int timeCanSeeInt = 120;
	// 显示蓝牙可见时间的线程
	private TimeDisThread timeDisThread;

	/**
	 * Assigned in onCreate before any receiver is registered or menu is built, so the callbacks
	 * below can rely on it being set.
	 */
	public BluetoothTool bluetoothTool;
	// 统一的识别码用于更新可见时间TextView的text
	private final int UPDATAOFDIS = 1;
	/**
	 * Posted when discovery ends; it restores the button label that onClick checks before it will
	 * start another scan.
	 */
	private final int FINISHED = 2;
	private final String TAG = "bluetoottest";
	// 协议
	private final UUID MYUUID = UUID
			.fromString("00001104-0000-1000-8000-00805F9834FB");

	// 自定义的广播接收器
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		// Runs on the main thread, so it can change views directly, unlike TimeDisThread, which
		// has to go through handler.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 开启蓝牙
			if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
				// This action arrives from the one-second-delayed broadcast sent by the switch
				// listener, and is the signal to show the panel and load the bonded devices.
				Log.d(TAG, "蓝牙已经打开");
				alldisplayLayout.setVisibility(View.VISIBLE);
				bluetoothName.setText(bluetoothTool.getBluetoothName());
				updataPairedListView(1);
			}
			// 开始扫描
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.d(TAG, "开始扫描");
			}
			// 已经发现一个设备
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// 如果找到的设备是未配对的设备就加入到discoveryDiviceInfoList中（之后显示在discoveryDeviceInfoListView上）
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					Log.d(TAG, "找到一个设备：" + device.getName()
							+ device.getAddress());
					// Each found device adds one entry and rebuilds the whole adapter, so the list
					// grows as devices are reported.
					bluetoothTool.addDeviceOfDiscovery(device.getName(),
							device.getAddress());
					updataDiscoveryListView();
				}
			}
			// 结束搜索
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d(TAG, "扫描结束");
				// 更新UI显示“搜索”的按钮
				handler.sendEmptyMessage(FINISHED);
			}
		}
	};
	// 可见时间显示的Handler
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATAOFDIS:
				// Splits the remaining seconds for display: 120 gives fen 2 and miao 0, which the
				// else branch renders as 02:00; 75 gives 01:15.
				int miao = timeCanSeeInt % 60;
				int fen = timeCanSeeInt / 60;
				// 时间显示格式为0:00
				if (miao > 9)
					canSeeTime.setText("可见时间　0" + fen + ":" + miao);
				else
					canSeeTime.setText("可见时间　0" + fen + ":" + 0 + miao);
				// 当可见时间小于等于0时不显示时间
				if (timeCanSeeInt <= 0)
				{
					// The last tick at 0 still writes 00:00 before the text is hidden.
					canSeeTime.setVisibility(View.INVISIBLE);
				}
				break;
			case FINISHED:
				discoveryother.setText("搜索");
				// If the box was checked, unchecking fires its listener, which interrupts the
				// countdown thread and hides the time.
				iscansee.setChecked(false);
			default:
				break;
			}
		}
	};

	/***************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ActionBar
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// 将你的代码根据这个根布局绘制
		setContentView(R.layout.activity_main);
		// 对各个空间进行获取ID，设置监听的初始化工作
		init();
		// 实例化BluetoothTool找到蓝牙
		bluetoothTool = new BluetoothTool(this);
		// The bonded list is filled here only when the adapter is already on; otherwise it stays
		// empty until the enable broadcast arrives.
		if (bluetoothTool.isEnabled()) {
			updataPairedListView(1);
		}
		// 注册广播接收器
		IntentFilter foundIntent = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered once per action, and onDestroy removes it with a single
		// unregister call.
		registerReceiver(bluetoothReceiver, foundIntent);
		IntentFilter findEndIntent = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(bluetoothReceiver, findEndIntent);
		IntentFilter requestEnableIntent = new IntentFilter(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		registerReceiver(bluetoothReceiver, requestEnableIntent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(bluetoothReceiver);
		super.onDestroy();
	}

	// 初始化控件
	private void init() {
		// 放蓝牙信息的线性布局
		alldisplayLayout = (LinearLayout) findViewById(R.id.alldisplay);
		// 是否可见的CheckBox
		iscansee = (CheckBox) findViewById(R.id.iscansee);
		// 显示蓝牙名字的TextView
		bluetoothName = (TextView) findViewById(R.id.bluetoothname);
		// 显示时间的TextView
		canSeeTime = (TextView) findViewById(R.id.canseetime);
		// 扫按钮
		discoveryother = (Button) findViewById(R.id.discoveryother);
		// 用于显示配对过的设备的ListView
		pairedDeviceInfoListView = (ListView) findViewById(R.id.displaydeviceinfo_list);
		// 用于显示扫描到的设备的ListView
		discoveryDeviceInfoListView = (ListView) findViewById(R.id.discoverydevicelistview);
		// 给控件设置监听器
		discoveryother.setOnClickListener(this);
		pairedDeviceInfoListView.setOnItemClickListener(this);
		discoveryDeviceInfoListView.setOnItemClickListener(this);
		iscansee
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Interrupting stops the countdown; each check starts it again from the
						// full 120 seconds.
						if (!isChecked) {
							Log.d(TAG, "不可见");
							// Null before the first check; interrupting makes the thread's sleep
							// throw, and its catch ends the loop.
							if (timeDisThread != null)
								timeDisThread.interrupt();
							canSeeTime.setVisibility(View.INVISIBLE);

						} else {
							bluetoothTool.ensureDiscoveryable();
							Log.d(TAG, "可见");
							canSeeTime.setVisibility(View.VISIBLE);
							timeCanSeeInt = 120;
							// The first message is posted before the thread starts, so 02:00
							// appears at once rather than after the first one-second sleep.
							handler.sendEmptyMessage(UPDATAOFDIS);
							timeDisThread = new TimeDisThread();
							timeDisThread.start();
						}
					}
				});
	}

	/***************************************************************/
	// 更新配对列表，flag用于显示在没有打开蓝牙时（flag == 0）重新更新ListView的内容
	private boolean updataPairedListView(int flag) {
		Log.d(TAG, "更新了updataPairedListView" + flag);
		SimpleAdapter adapterOfDisplayBluetoothInfo;
		// Flag 0 binds an empty list so the bonded rows disappear when Bluetooth is switched off;
		// any other value asks BluetoothTool for the current bonded devices. Both branches map the
		// name and address keys onto the same row layout.
		if (flag == 0)
			adapterOfDisplayBluetoothInfo = new SimpleAdapter(this,
					new ArrayList<HashMap<String, Object>>(),
					R.layout.displaybluetoothdevice,
					new String[] { "name", "address" }, new int[] {
							R.id.bluedtoothevicename,
							R.id.bluetoothdeviceaddress });
		else
			adapterOfDisplayBluetoothInfo = new SimpleAdapter(this,
					bluetoothTool.getAndUpdataAlreadyBondedDevicesOfNameAndAddress(), // 获得所有配对过的设备的name和address
					R.layout.displaybluetoothdevice, new String[] { "name",
							"address" }, new int[] { R.id.bluedtoothevicename,
							R.id.bluetoothdeviceaddress });
		// 将Adapter与ListView绑定
		pairedDeviceInfoListView.setAdapter(adapterOfDisplayBluetoothInfo);
		return true;
	}

	// 与找到未配对的设备相关的工作，将找到的未配对的设备在discoveryDeviceInfoListView中显示
	private boolean updataDiscoveryListView() {
		// A new adapter is built on every call rather than updating the old one, so the view
		// always shows the tool's current discovery list.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,
				bluetoothTool.getDeviceDiscovery(), // 获得所有找到的设备的name和address
				R.layout.displaybluetoothdevice,
				new String[] { "name", "address" }, new int[] {
						R.id.bluedtoothevicename, R.id.bluetoothdeviceaddress });
		discoveryDeviceInfoListView.setAdapter(simpleAdapter);
		return true;
	}

	/***************************************************************/
	// 编辑ActionBar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mymenu, menu);
		// 获取开关的控件
		switchOfOnOff = (Switch) menu.findItem(R.id.myswitch).getActionView()
				.findViewById(R.id.switchForActionBar);
		switchOfOnOff
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn,
							boolean isChecked) {
						if (isChecked) {
							// The thread waits one second after openBluetooth and then sends
							// ACTION_REQUEST_ENABLE itself, which bluetoothReceiver uses to show
							// the panel and load bonded devices.
							bluetoothTool.openBluetooth();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(1000);
										sendBroadcast(new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE));
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else {
							// The panel is hidden and the bonded list cleared before the adapter
							// is closed.
							alldisplayLayout.setVisibility(View.INVISIBLE);
							updataPairedListView(0);
							bluetoothTool.closeBluetooth();
						}
						Log.d(TAG, "switch 点击了2");
					}
				});
		// 设置Switch的初始状态
		if (bluetoothTool.isEnabled()) {
			// setChecked changes the state and so fires the listener above, which calls
			// openBluetooth and schedules the enable broadcast even though the adapter is already
			// on.
			switchOfOnOff.setChecked(true);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 如果按钮上显示"搜索"就开始扫描
		case R.id.discoveryother:
			// The label acts as the scan state: while it reads 搜索中......, taps do nothing until
			// handler's FINISHED case sets it back to 搜索.
			if (discoveryother.getText().toString().equals("搜索")) {
				// 清空脏数据
				bluetoothTool.cleanAllDeviceOfDiscovery();
				updataDiscoveryListView();
				bluetoothTool.discoveryBluetooth();
				// 设置button上面是"搜索中......"
				discoveryother.setText("搜索中......");
			}
			break;
		}
	}
	class TimeDisThread extends Thread {
		@Override
		public void run() {
			// The shared counter is checked before each one-second sleep; starting from 120, the
			// loop posts 120 updates, the last showing 00:00, unless it is interrupted first.
			while (timeCanSeeInt > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				timeCanSeeInt--;
				handler.sendEmptyMessage(UPDATAOFDIS);
			}
			super.run();
		}
	}

	// 列表项的监听器
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String bluetoothAddress = null;
		if (parent.getId() == R.id.displaydeviceinfo_list) {
			// 获得所有配对过的设备的name和address
			// The position indexes a list fetched again here, so it relies on the same order as
			// the list the adapter shows.
			ArrayList<HashMap<String, Object>> pairedInfoArrayList = bluetoothTool
					.getAndUpdataAlreadyBondedDevicesOfNameAndAddress();
			Log.d(TAG, "点击1 listview");
			Log.d(TAG, "点击了：" + pairedInfoArrayList.get(position).get("name")
					+ pairedInfoArrayList.get(position).get("address"));
			bluetoothAddress = pairedInfoArrayList.get(position).get("address")
					.toString();
			Log.d(TAG, bluetoothAddress);
		} else if (parent.getId() == R.id.discoverydevicelistview) {
			// 获得所有找到的设备的name和address
			// The discovery list is read again here, so a device found after the last refresh can
			// shift it against the displayed rows.
			ArrayList<HashMap<String, Object>> discoveryInfoArrayList = bluetoothTool.getDeviceDiscovery();
			Log.d(TAG, "点击2 listview");
			Log.d(TAG,
					"点击了："
							+ discoveryInfoArrayList.get(position).get("name")
							+ discoveryInfoArrayList.get(position).get("address"));
			bluetoothAddress = discoveryInfoArrayList.get(position).get("address")
					.toString();
			Log.d(TAG, bluetoothAddress);
		}
		// Both lists lead to the same chat screen; only the address differs, and function is
		// always 0.
		Intent intent = new Intent(MainActivity.this, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("function", 0);
		bundle.putString("address", bluetoothAddress);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes this activity; the item is still passed on to
		// the superclass afterwards.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
