/*
 * Start screen offering two roles: the client button opens MainActivity to pick a device, and the
 * server button opens ChatActivity straight away to wait for a peer.
 */
package com.renvetix.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvetix.chat.ChatActivity;

// 启动界面：选择作为客户端（搜索并连接设备）还是服务端（等待连接）
public class SelectFunctionActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectfunction);
		findViewById(R.id.clientcbutton).setOnClickListener(this);
		findViewById(R.id.servicebutton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clientcbutton:
			startActivity(new Intent(this, MainActivity.class));
			break;
		case R.id.servicebutton:
			Intent intent = new Intent(this, ChatActivity.class);
			Bundle bundle = new Bundle();
			// The function extra 1 marks server mode; the device screen opens the same chat with 0
			// and an address.
			bundle.putInt("function", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}
}
