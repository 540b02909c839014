/*
 * Stand-in for the old socket.io Java client that CoreService was written against; no registry
 * serves it. SocketIO hands the work on to io.socket:socket.io-client 2.1.1.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	
	void onDisconnect();
	
	void onConnect();
	
	void onMessage(String data, IOAcknowledge ack);
	
	void onMessage(JSONObject json, IOAcknowledge ack);
	
	void on(String event, IOAcknowledge ack, Object... args);
	
	void onError(SocketIOException socketIOException);
}
