/*
 * Stand-in for the old socket.io Java client that CoreService was written against; no registry
 * serves it. SocketIO hands the work on to io.socket:socket.io-client 2.1.1.
 */
package io.socket;

/**
 * Handed to IOCallback with each message; CoreService never acknowledges.
 */
public interface IOAcknowledge {
}
