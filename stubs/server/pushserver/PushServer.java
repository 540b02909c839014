/*
 * Stand-in for the push server, which is outside this project and can't be had. It runs on
 * com.corundumstudio.socketio:netty-socketio, listens on loopback, answers login by the keys it
 * was started with, prints what clients send and pushes what it is told to.
 */
package pushserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.Event;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;

import io.netty.buffer.ByteBufInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer {
	
	/**
	 * Each event that a client sent, as its JSON text, in the order they came.
	 */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	
	private final SocketIOServer server;
	
	public PushServer(int port, Collection<String> keys) {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		// Every event that a client sends is decoded here, also those that no listener takes: it is
		// recorded as its JSON text, ["EVENT",DATA].
		config.setJsonSupport(new JacksonJsonSupport() {
			@Override
			public <T> T readValue(String namespace, ByteBufInputStream in, Class<T> type) throws IOException {
				if(type == Event.class) {
					in.mark(Integer.MAX_VALUE);
					String line = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					in.reset();
					System.out.println(line);
					received.add(line);
				}
				return super.readValue(namespace, in, type);
			}
		});
		server = new SocketIOServer(config);
		server.addEventListener("login", Map.class, (client, data, ack) -> client.sendEvent("loginCallBack",
				keys.contains(data.get("key")) ? "{\"msg\":\"global.success\"}" : "{\"msg\":\"global.key.invalid\"}"));
	}
	
	public void start() {
		server.start();
	}
	
	public void stop() {
		server.stop();
	}
	
	/**
	 * Sends the event to every connected client with the text as its one argument.
	 */
	public void push(String event, String text) {
		server.getBroadcastOperations().sendEvent(event, text);
	}
	
	/**
	 * Arguments: the port, then the keys that sign in. Each line on standard input, "EVENT TEXT",
	 * is pushed to the connected clients.
	 */
	public static void main(String[] args) throws Exception {
		PushServer server = new PushServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line; (line = in.readLine()) != null;) {
			int space = line.indexOf(' ');
			if(space > 0) {
				server.push(line.substring(0, space), line.substring(space + 1));
			}
		}
		server.stop();
	}
}
