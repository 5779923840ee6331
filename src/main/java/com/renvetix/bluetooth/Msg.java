/*
 * Holds one chat line's text and type; MsgAdapter shows type 0 as received, any other type as
 * sent.
 */
package com.renvetix.bluetooth;

// 一条聊天消息，type为1是本机发送的，0是收到的
public class Msg {
	private String content;
	private int type;

	public Msg(String content, int type) {
		this.content = content;
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}
}
