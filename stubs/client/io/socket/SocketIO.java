/*
 * Stand-in for the old socket.io Java client that CoreService was written against; no registry
 * serves it. SocketIO hands the work on to io.socket:socket.io-client 2.1.1.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

/**
 * One connection. It does not reconnect by itself: CoreService does that.
 */
public class SocketIO {
	
	private final Socket socket;
	
	private IOCallback callback;
	
	public SocketIO(String url) throws MalformedURLException {
		new URL(url);
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		socket = IO.socket(URI.create(url), options);
	}
	
	/**
	 * Reports connect, disconnect, a failed connect and each incoming event with its arguments to
	 * the callback, on the client's own thread.
	 */
	public void connect(final IOCallback callback) {
		this.callback = callback;
		socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
		socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect());
		socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onError(new SocketIOException(String.valueOf(args[0]),
				args[0] instanceof Throwable ? (Throwable) args[0] : null)));
		socket.onAnyIncoming(args -> callback.on((String) args[0], null, Arrays.copyOfRange(args, 1, args.length)));
		socket.connect();
	}
	
	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}
	
	public boolean isConnected() {
		return socket.connected();
	}
	
	/**
	 * Closes the connection and reports onDisconnect to the callback on the calling thread, before
	 * returning. After that, a closed socket no longer reports.
	 */
	public void disconnect() {
		socket.off();
		socket.offAnyIncoming();
		socket.disconnect();
		if(callback != null) {
			callback.onDisconnect();
		}
	}
}
