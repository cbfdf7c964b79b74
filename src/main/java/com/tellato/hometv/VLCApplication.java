/*
 * Sets up the box link once per process, before any activity starts. The settings come first,
 * because NetConnect and the screens read them. Then come the observer hub and the sender, and a
 * Handler that ProgramReceiver and NetConnect share and that forwards every message to NetSubject.
 * A saved IP starts a connection at once.
 */
package com.tellato.hometv;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.NetConnect;
import com.tellato.net.connect.NetSubject;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.state.PreferencesVisiter;

/**
 * Holds the box link: the settings, the observers of box messages (NetSubject) and the one
 * MessageSendLan. Box messages reach the observers on the main thread.
 */
public class VLCApplication extends Application {

	private NetSubject mNetSubject;
	private MessageSendLan mMessageSender;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run first: getVisiter returns null until init, and the IP check below reads it.
		PreferencesVisiter.init(this);
		mNetSubject = new NetSubject();
		mMessageSender = new MessageSendLan();
		Handler relay = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mNetSubject.nodifyObservers(msg);
			}
		};
		ProgramReceiver.instance().setHandler(relay);
		// NetConnect needs both the relay and the sender before any connect, since its connect
		// thread calls the sender.
		NetConnect.getInstance().init(relay, mMessageSender);
		// An empty IP means no box was chosen yet; no connection is tried until one is picked.
		if (PreferencesVisiter.getVisiter().getPreferServerIp().length() > 0) {
			NetConnect.getInstance().connect();
		}
	}

	public NetSubject getNetSubject() {
		return mNetSubject;
	}

	public MessageSendLan getMessageSender() {
		return mMessageSender;
	}
}
