/*
 * Stand-in for the old socket.io Java client that CoreService was written against; no registry
 * serves it. SocketIO hands the work on to io.socket:socket.io-client 2.1.1.
 */
package io.socket;

public class SocketIOException extends Exception {
	
	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
