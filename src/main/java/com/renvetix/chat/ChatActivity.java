/*
 * Runs a two-person text chat over BluetoothTool. init starts a background thread for the chosen
 * role that connects or waits, then hides the progress dialog and starts a reader thread; readers
 * loop on blocking reads and post each received text as a Msg to the handler, which owns all view
 * updates. onClick adds the typed text to the shared list and sends it from the main thread. exit
 * clears doOrStop, interrupts the threads and closes all connections; it is reached from the back
 * key, the action-bar arrow and onDestroy.
 */
package com.renvetix.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.renvetix.bluetooth.Msg;
import com.renvetix.bluetooth.MsgAdapter;
import com.renvetix.bluetooth.R;
import com.renvetix.bluetoothtool.BluetoothTool;

import java.util.ArrayList;

/**
 * Chat screen. The "function" extra selects the client role (0, which connects to "address") or
 * the server role (1, which waits for a peer). Reader threads hand incoming text to the handler,
 * which lists it and updates the views.
 */
public class ChatActivity extends Activity implements View.OnClickListener {
	private ListView displayMsg; // 消息列表
	private Button sendButton; // 发送按钮
	private EditText contentEditText; // 输入框
	private MsgAdapter msgAdapter; // 消息适配器
	private BluetoothTool bluetoothTool; // 蓝牙工具
	private boolean isConnect = false;
	private ArrayList<Msg> msgArrayList = new ArrayList<Msg>(); // 消息列表
	private String TAG = "CHAT";
	private String name, address;// mac地址以及本设备名字
	private int function; // 记录是从哪个界面跳转过来的
	private Thread startThreadOfService;
	private Thread startThreadOfClient;
	private ReadDataFromService readDataFromService;
	private ReadDataFromClient readDataFromClient;
	private    ProgressDialog progressDialog;
	
	/**
	 * Each code picks one branch of handle's switch; background threads post them because views
	 * may only be touched on the main thread.
	 */
	private final int UPDATAADAPTER = 1;
	private final int BEGINCONNECT = 2;
	private final int CONNECTSUCCESS = 3;
	private final int CONNECTBREAK = 4;
	private final int DISPROGRESSDIALOG = 6;
	/**
	 * Cleared once by exit and never set back; the reader loops and the list-update and
	 * break-alert branches check it.
	 */
	private boolean doOrStop = true;
	private final int HIDEPROGRESSDIALOG = 5;
	
	/**
	 * Created during construction on the main thread, so every case below runs there.
	 */
	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DISPROGRESSDIALOG:
				// Builds a new dialog each time; HIDEPROGRESSDIALOG dismisses whichever one was
				// stored last.
				progressDialog = new ProgressDialog(ChatActivity.this);
				progressDialog.setMessage("等待对方连接");
				progressDialog.show();
				break;
			case UPDATAADAPTER:
				if (doOrStop) {
					// A received message comes with the update and joins the list here, on the main thread.
					if (msg.obj != null)
						msgArrayList.add((Msg) msg.obj);
					msgAdapter.notifyDataSetChanged();
					// Selecting position size() scrolls the list to its newest row.
					displayMsg.setSelection(msgArrayList.size());
					Log.d(TAG, "更新listview");
				}
				break;
			case BEGINCONNECT:
				Toast.makeText(ChatActivity.this, "正在连接", Toast.LENGTH_LONG)
						.show();
				break;
			case HIDEPROGRESSDIALOG:
				// Relies on DISPROGRESSDIALOG having already set progressDialog.
				progressDialog.dismiss();
				Toast.makeText(ChatActivity.this, "连接成功", Toast.LENGTH_LONG)
			.show();
				break;
			case CONNECTSUCCESS:
				Toast.makeText(ChatActivity.this, "连接成功", Toast.LENGTH_LONG)
						.show();
				break;
			case CONNECTBREAK:
				// After exit() the screen is closing, and the break is its own doing.
				if (!doOrStop)
					break;
				new AlertDialog.Builder(ChatActivity.this)
				.setTitle("提示")
				.setMessage("对方已经不在线，请回到主界面重新配对连接")
				.setNegativeButton("确定", null).show();
				break;
			default:
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示返回箭头
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.message);
		init();
		msgAdapter = new MsgAdapter(this, R.layout.messagelistview, msgArrayList);
		displayMsg.setAdapter(msgAdapter);
		handle.sendEmptyMessage(DISPROGRESSDIALOG); // 开启对话框通知用户正在连接

	}

	private void init() {
		displayMsg = (ListView) findViewById(R.id.msg_list_view);
		sendButton = (Button) findViewById(R.id.sendbutton);
		contentEditText = (EditText) findViewById(R.id.input_text);
		sendButton.setOnClickListener(ChatActivity.this);
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras, since getInt is called on the bundle directly.
		function = bundle.getInt("function");
		address = bundle.getString("address");
		// 初始化bluetooth工具
		bluetoothTool = new BluetoothTool(this);
		// 蓝牙不可使用则启动蓝牙
		if (!bluetoothTool.isEnabled()) {
			bluetoothTool.openBluetooth();
		}
		Log.d(TAG, address + function);
		//function 0 为主动连接，接收地址传递，然后开启主动连接线程，1为被动连接，开启开启服务线程
		if (function == 0) {
			
			address = getIntent().getStringExtra("address");
			Log.d(TAG, "address" + address);
			// 开始线程
			startThreadOfClient = new Thread(new Runnable() {
				@Override
				public void run() {
					// Retries once a second until connected; each try blocks inside
					// connectToService, and an interrupt from exit during the sleep ends the loop.
					while (!bluetoothTool.connectToService(address)) {
						Log.d(TAG, "连接服务器失败");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
					// Checks the shared socket, so this is true only after a connect succeeded;
					// when the loop was broken by an interrupt no reader starts.
					if (bluetoothTool.getServiceState()){
						handle.sendEmptyMessage(HIDEPROGRESSDIALOG);
						readDataFromService = new ReadDataFromService();
						readDataFromService.start();
					}
					
				}
			});
			startThreadOfClient.start();
		} else if (function == 1) {
			
			startThreadOfService = new Thread(new Runnable() {
				@Override
				public void run() {
					// 开启蓝牙，可搜索
					if (bluetoothTool.isEnabled()) {
						// Visibility is requested before startService so a scanning client can
						// find this device while accept waits.
						bluetoothTool.ensureDiscoveryable();
						new CanSeeThread().start();
						// Blocks this thread in accept until a client connects.
						if (bluetoothTool.startService()) {
							handle.sendEmptyMessage(HIDEPROGRESSDIALOG);
							readDataFromClient = new ReadDataFromClient();
							Log.d(TAG, "开启读取线程");
							readDataFromClient.start();
						}
					} else {
						// The half-second pauses give the radio time after enable() before the
						// discoverable request and listening; they are fixed waits, not a check
						// that the adapter is on.
						bluetoothTool.openBluetooth();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						bluetoothTool.ensureDiscoveryable();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "服务端开启蓝牙");
						new CanSeeThread().start();
						if (bluetoothTool.startService()) {
							handle.sendEmptyMessage(HIDEPROGRESSDIALOG);
							readDataFromClient = new ReadDataFromClient();
							Log.d(TAG, "开启读取线程");
							readDataFromClient.start();
						}
					}

				}
			});
			startThreadOfService.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendbutton:
			if (function == 0) { // 如果为主动连接模式，则往服务器端发送数据
				// Type 1 marks text sent by this side; the readers create type 0 for received
				// text.
				Msg msg = new Msg(contentEditText.getText().toString(), 1);
				// Added before sending, so the message shows even when the send fails.
				msgArrayList.add(msg);
				if (bluetoothTool.sendDataToService(msg.getContent())) {
					Log.d(TAG, "发送成功");
				}
				// No obj is attached, so handle only refreshes the views for the item already
				// added.
				handle.sendEmptyMessage(UPDATAADAPTER);
			} else if (function == 1) { // 如果为被动连接模式，则往客户端发送数据
				Msg msg = new Msg(contentEditText.getText().toString(), 1);
				msgArrayList.add(msg);
				if (bluetoothTool.sendDataToClient(msg.getContent())) {
					Log.d(TAG, "发送成功");
				}
				handle.sendEmptyMessage(UPDATAADAPTER);
			}
			contentEditText.setText(null);
			break;
		default:
			break;
		}
	}
	 //连接保持期间每分钟记录一次日志
	 class CanSeeThread extends Thread{
		 @Override
			public void run() {
				super.run();
				while(bluetoothTool.getClientState()){
					
					try {
						Log.d(TAG, "定时开启被搜索功能");
						// Logs once a minute for as long as getClientState stays true.
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
	 }
		class ReadDataFromService extends Thread {

			@Override
			public void run() {
				super.run();
				while (doOrStop) {
					
					try {
						// Waits a second before each read; getDataFromService itself still blocks
						// until data arrives.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					
					String string = bluetoothTool.getDataFromService();
					
					// Either a closed socket or the break marker ends the loop after a single
					// CONNECTBREAK.
					if (!bluetoothTool.getServiceState() || string.equals("#connectbreak#")) {
						handle.sendEmptyMessage(CONNECTBREAK);
						break;
					} else {
						Msg msg = new Msg(string, 0);
						handle.obtainMessage(UPDATAADAPTER, msg).sendToTarget();
						
						}
				}
				Log.d(TAG, "读取线程已经关闭");
			}

		}

		class ReadDataFromClient extends Thread {
			@Override
			public void run() {
				super.run();
				// 读取数据观察循环
				while (doOrStop) {
					
					// Blocks in read with no pause between reads, unlike ReadDataFromService.
					String str1 = bluetoothTool.getDataFromClient();
					if (str1.equals("#connectbreak#")) {
						Log.d(TAG, "cs"+bluetoothTool.getClientState() + str1);
						handle.sendEmptyMessage(CONNECTBREAK);
						break;
					} else {
						Msg msg = new Msg(str1, 0);
						handle.obtainMessage(UPDATAADAPTER, msg).sendToTarget();
					}
				}
				Log.d(TAG, "读取线程已经关闭");
			}
		}
		//释放资源,线程，蓝牙连接
		public void exit(){
			// Cleared before closing so the readers leave their loops once their blocked reads
			// return.
			doOrStop =false;
			// Blocking reads do not end on interrupt; they end when closeAllConnect below closes
			// the streams.
			if (readDataFromClient!=null&&readDataFromClient.isAlive())
				readDataFromClient.interrupt();
			if (readDataFromService!=null&&readDataFromService.isAlive())
				readDataFromService.interrupt();
			if (startThreadOfClient!=null&&startThreadOfClient.isAlive())
				startThreadOfClient.interrupt();
			if (startThreadOfService!=null&&startThreadOfService.isAlive())
				startThreadOfService.interrupt();
			bluetoothTool.closeAllConnect();
			
		}
		
		
		//实现手机物理按键返回时候释放资源
		@Override
		public boolean onKeyDown(int keyCode,KeyEvent event){
			if (keyCode ==KeyEvent.KEYCODE_BACK){
				// The back key also finishes the activity, so onDestroy runs exit a second time.
				exit();	
			}
			return super.onKeyDown(keyCode, event);
		}
		//界面销毁时候，释放资源
		@Override
		protected void onDestroy() {
			exit();
			super.onDestroy();
		}
		//界面上面顶部箭头返回时候，进行资源释放
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				exit();
				// finish leads to onDestroy, which calls exit again.
				finish();
				break;

			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}
}
