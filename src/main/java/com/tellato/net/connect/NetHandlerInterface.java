/*
 * Observer that NetSubject calls with each network message.
 */
package com.tellato.net.connect;

import android.os.Message;

public interface NetHandlerInterface {
	void handleLocalMsg(Message msg);

	void handleMsg(Message msg);
}
