/*
 * Starts one PushServer on a free port for the whole class and points SymeZaUtil.socketUrl at it
 * before each test. Tests compare the text the server records for each message, a JSON array
 * holding the event name and its payload. Real sockets answer on other threads, so the tests wait
 * with timed polls and waitUntil rather than only idling the looper.
 */
package com.symeza.symeza.cn_tl_10133;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

import io.socket.SocketIO;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import pushserver.PushServer;

/**
 * Sign-in, sending, reconnecting and stopping, against the stand-in push server.
 */
public class SignInTest extends AppTestBase {
	
	/**
	 * signType carries the user type as text: user type 2 gives "2" here, and the k2 user of type
	 * 1 gives "1".
	 */
	private static final String LOGIN = "[\"login\",{\"key\":\"k1\",\"signType\":\"2\"}]";
	
	private static PushServer server;
	private static int port;
	
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 asks the system for any free port, which is read back before the probe socket
		// closes.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// refusedKeyLogsOut depends on k2 being absent from this list of keys.
		server = new PushServer(port, Arrays.asList("k1"));
		server.start();
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop();
	}
	
	@Before
	public void pointAtServer() {
		SymeZaUtil.socketUrl = "http://127.0.0.1:" + port;
		// Clears messages from earlier tests so that each poll sees only this test's traffic.
		server.received.clear();
	}
	
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up silently after at most 100 × 50 ms = 5 s; the caller's next assertion then
		// reports the failure.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}
	
	private CoreService signIn() throws Exception {
		CoreService service = launch(new UserModel("k1", 2, "7")).get();
		// The login must be the first message the server records, and it must arrive within 10 s.
		assertEquals(LOGIN, server.received.poll(10, SECONDS));
		// The reply is handled on the client's thread, so the flag is polled instead of being
		// asserted immediately.
		waitUntil(() -> CoreService.isLogined);
		return service;
	}
	
	@Test
	public void signsInWithTheUsersKey() throws Exception {
		signIn();
		assertTrue(CoreService.isLogined);
	}
	
	@Test
	public void refusedKeyLogsOut() throws Exception {
		launch(new UserModel("k2", 1, ""));
		assertEquals("[\"login\",{\"key\":\"k2\",\"signType\":\"1\"}]", server.received.poll(10, SECONDS));
		// The logout broadcast signals that the refusal has been handled.
		waitUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertNull(SymeZaUtil.userModel);
		assertFalse(CoreService.isLogined);
		assertEquals(Arrays.asList("com.symeza.symeza.cn_tl_10133.socket_logout"), broadcasts());
	}
	
	@Test
	public void loginRepliesRetryOrLogOut() throws Exception {
		CoreService service = signIn();
		// A notice reply is expected to leave the session signed in.
		service.on("loginCallBack", null, "{\"messageType\":\"notice\"}");
		assertTrue(CoreService.isLogined);
		// A reply that is plain text starting with the socket-exception key, or a reply with msg
		// "0", is expected to resend the same login within 1 s.
		service.on("loginCallBack", null, "global.socket.exception: server busy");
		assertEquals(LOGIN, server.received.poll(1, SECONDS));
		service.on("loginCallBack", null, "{\"msg\":\"0\"}");
		assertEquals(LOGIN, server.received.poll(1, SECONDS));
		service.on("loginCallBack", null, "{\"msg\":\"mobileapp.user.unlogon\"}");
		assertNull(SymeZaUtil.userModel);
		assertEquals(Arrays.asList("com.symeza.symeza.cn_tl_10133.socket_logout"), broadcasts());
	}
	
	@Test
	public void sendsOnlyWhileConnected() throws Exception {
		CoreService service = signIn();
		// While connected, the instance sender and the static sender are expected to emit in the
		// same way and in call order.
		service.sendMessage("UUL", new JSONObject().put("lat", "31.2"));
		CoreService.sendMessageStatic("UUL", new JSONObject().put("lat", "31.3"));
		assertEquals("[\"UUL\",{\"lat\":\"31.2\"}]", server.received.poll(5, SECONDS));
		assertEquals("[\"UUL\",{\"lat\":\"31.3\"}]", server.received.poll(5, SECONDS));
		// After endService clears socketStatic, a send must reach nothing; the 1 s poll returning
		// null shows that nothing was sent.
		service.endService();
		assertNull(CoreService.socketStatic);
		service.sendMessage("UUL", new JSONObject().put("lat", "31.4"));
		assertNull(server.received.poll(1, SECONDS));
	}
	
	@Test
	public void reconnectBroadcastSignsInAgain() throws Exception {
		signIn();
		// The broadcast is sent with the socketevent permission string, and idling the main looper
		// delivers it to registered receivers.
		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), "com.symeza.symeza.cn_tl_10133.socketevent");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOGIN, server.received.poll(10, SECONDS));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
	
	@Test
	public void bindsStaysStickyAndStops() throws Exception {
		ServiceController<CoreService> controller = launch(new UserModel("k1", 2, "7"));
		CoreService service = controller.get();
		// The binder is expected to return this same service instance.
		assertSame(service, ((CoreService.CoreServiceBinder) service.onBind(new Intent())).getService());
		// A second start command, with start ID 2, is expected to return START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
		assertEquals(LOGIN, server.received.poll(10, SECONDS));
		// The socket is kept in a local so that its state can be checked after destroy.
		SocketIO socket = CoreService.socketStatic;
		controller.destroy();
		assertFalse(CoreService.isLogined);
		waitUntil(() -> !socket.isConnected());
		assertFalse(socket.isConnected());
		// After destroy, a reconnect broadcast must not lead to a new login.
		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), "com.symeza.symeza.cn_tl_10133.socketevent");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.received.poll(1, SECONDS));
	}
}
