/*
 * Keeps a list of observers and hands each message to every one in attach order, calling
 * handleLocalMsg before handleMsg.
 */
package com.tellato.net.connect;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class NetSubject {

	private List<NetHandlerInterface> list = new ArrayList<NetHandlerInterface>();

	public void attach(NetHandlerInterface observer) {
		// Duplicates are kept, so an observer attached twice gets each message twice.
		list.add(observer);
	}

	public void detach(NetHandlerInterface observer) {
		list.remove(observer);
	}

	public void nodifyObservers(Message msg) {
		// Attaching or detaching from inside a handler changes the list during this loop and can
		// throw ConcurrentModificationException.
		for (NetHandlerInterface observer : list) {
			observer.handleLocalMsg(msg);
			observer.handleMsg(msg);
		}
	}

}
