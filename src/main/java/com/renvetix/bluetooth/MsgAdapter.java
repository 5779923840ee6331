/*
 * Turns each Msg into a list row whose layout holds both a received and a sent bubble; getView
 * shows only the bubble that matches the message type and puts the text there.
 */
package com.renvetix.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// 消息适配器，收到的消息显示在左边，发送的消息显示在右边
public class MsgAdapter extends ArrayAdapter<Msg> {
	private int resourceId;

	public MsgAdapter(Context context, int resourceId, List<Msg> objects) {
		super(context, resourceId, objects);
		this.resourceId = resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Msg msg = getItem(position);
		// A recycled row may still show the other bubble, so both visibilities are set on every
		// call.
		View view = convertView != null ? convertView : LayoutInflater
				.from(getContext()).inflate(resourceId, parent, false);
		boolean received = msg.getType() == 0;
		view.findViewById(R.id.LinearLayoutofreciver).setVisibility(
				received ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.LinearLayoutofsend).setVisibility(
				received ? View.GONE : View.VISIBLE);
		TextView text = (TextView) view.findViewById(received ? R.id.reciverdata
				: R.id.senddata);
		text.setText(msg.getContent());
		return view;
	}
}
