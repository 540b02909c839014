package com.symeza.symeza.cn_tl_10133;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

import java.util.Arrays;

import org.junit.Test;

/**
 * One push of several events. It has a class of its own: CoreService's 30 s sound gap outlives a
 * test, and this test needs it open.
 */
public class EventNotificationTest extends AppTestBase {
	
	@Test
	public void eventsVibrateSoundAndNotify() {
		// Launched with no user, so CoreService does not sign in and needs no server; the user is
		// set afterwards.
		CoreService service = launch(null).get();
		SymeZaUtil.userModel = new UserModel("k1", 1, "");
		service.on("push", null, "[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"Road closed\"},{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"A driver is calling\"}]");
		assertArrayEquals(new long[] {100, 1000, 200, 1000, 300, 1000}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(Arrays.asList("real_tim_driver_call"), soundsPlayed());
		// Events are handled last to first, so the ride call (103) comes before the system notice
		// (110).
		assertEquals(Arrays.asList("103 A driver is calling -> .SymeZa", "110 Road closed -> .base.EmptyService"), notifications());
	}
}
