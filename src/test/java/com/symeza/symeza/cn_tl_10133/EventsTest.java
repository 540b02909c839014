/*
 * Each test starts CoreService with no user, then sets one and calls service.on with an event name
 * and its JSON text. It then checks the broadcasts, notifications, sounds and UserModel changes
 * that follow. Notifications are compared in the "ID TITLE -> target" form that
 * PostedNotifications records.
 */
package com.symeza.symeza.cn_tl_10133;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symeza.symeza.cn_tl_10133.main.Content;
import com.symeza.symeza.cn_tl_10133.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_tl_10133.util.StaticUtil;
import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Pushes handed to CoreService the way the client hands them on, with its screens driven by the
 * host. Each test uses each of CoreService's refresh gaps at most once: they outlive a test.
 */
public class EventsTest extends AppTestBase {
	
	/**
	 * Expected broadcast actions are this package name followed by an event suffix.
	 */
	private static final String PACKAGE = "com.symeza.symeza.cn_tl_10133.";
	
	private CoreService service;
	
	@Before
	public void startService() {
		// Passing null means the service is created with no user; each test sets its own user
		// afterwards.
		service = launch(null).get();
	}
	
	@Test
	public void locationUploadRepliesMoveThePositionOrLogOut() {
		SymeZaUtil.userModel = new UserModel("k1", 2, "7");
		SymeZaUtil.userModel.setMyLatitude("31.2");
		SymeZaUtil.userModel.setMyLongitude("121.5");
		// The reply carries no coordinates, so the old-position fields are expected to take the
		// values set just above.
		service.on("UUL_CB", null, "{\"msg\":\"1\"}");
		assertEquals("31.2", SymeZaUtil.userModel.getMyOldLatitude());
		assertEquals("121.5", SymeZaUtil.userModel.getMyOldLongitude());
		assertEquals(Arrays.asList("1 最后位置更新 -> .base.EmptyService"), notifications());
		// After an invalid-key reply, the user is expected to stay in place with an empty key,
		// alongside a logout broadcast.
		service.on("UUL_CB", null, "{\"message\":\"global.key.invalid\"}");
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertEquals(Arrays.asList(PACKAGE + "socket_logout"), broadcasts());
	}
	
	@Test
	public void taskEventsChangeTheTask() {
		SymeZaUtil.userModel = new UserModel("k1", 1, "");
		// The expected broadcasts and notifications come out in the reverse of the array's order,
		// so the robbed event, which is last in the array, gives the first broadcast.
		service.on("push", null, "[{\"type\":\"TASK_FINISHED\",\"msg\":\"Trip finished\",\"associateID\":\"t1\"},"
				+ "{\"type\":\"TASK_STARTED\",\"msg\":\"Trip started\"},{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"Taken\",\"associateID\":\"r9\"}]");
		// This reads the raw list before broadcasts() clears it; the first intent carries the
		// robbed event's associateID under the requirementID extra.
		assertEquals("r9", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("requirementID"));
		assertEquals(Arrays.asList(PACKAGE + "newdispatchgrabedbyother", PACKAGE + "v2_task_start", PACKAGE + "v2_task_finished"), broadcasts());
		assertEquals(Arrays.asList("108 Trip started -> .main.realtime.rider.RealTimeRiderWaittingDriverMapActivity",
				"108 Trip finished -> .main.realtime.rider.RealTimeRiderRateForDriverActivity"), notifications());
		// The finished event's associateID, t1, is expected as the task ID, with type "1" and
		// status "5".
		assertEquals("t1", SymeZaUtil.userModel.getV2TaskID());
		assertEquals("1", SymeZaUtil.userModel.getV2TaskType());
		assertEquals("5", SymeZaUtil.userModel.getV2TaskStatus());
		// TASK_CANCELED shares notification id 108 with the start and finish events but opens
		// EmptyService, and it is expected to null the task ID and status.
		service.on("push", null, "[{\"type\":\"TASK_CANCELED\",\"msg\":\"Trip canceled\"}]");
		assertEquals(Arrays.asList("v2_real_time_cancel"), soundsPlayed());
		assertEquals(Arrays.asList(PACKAGE + "v2_task_canceled"), broadcasts());
		assertEquals(Arrays.asList("108 Trip canceled -> .base.EmptyService"), notifications());
		assertNull(SymeZaUtil.userModel.getV2TaskID());
		assertNull(SymeZaUtil.userModel.getV2TaskStatus());
	}
	
	@Test
	public void newDispatchOpensTheDispatchScreen() {
		SymeZaUtil.userModel = new UserModel("k1", 2, "7");
		String dispatch = "{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"5\",\"amount\":\"30\",\"deliveryTaskID\":\"d1\",\"requirementID\":\"r1\","
				+ "\"fromAddress\":\"1 Main St\",\"toAddress\":\"Airport\",\"currency\":\"CNY\",\"latitude\":\"31.2\",\"longitude\":\"121.5\","
				+ "\"commission\":\"\",\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.85\"}";
		// The first push differs only in its empty tip, and no screen is expected to open for it.
		service.on("push", null, "[" + dispatch.replace("\"tip\":\"5\"", "\"tip\":\"\"") + "]");
		assertNull(shadowOf(app).getNextStartedActivity());
		service.on("push", null, "[" + dispatch + "]");
		// A second dispatch comes while the sound still plays. The player fails a call out of
		// order, as on a device.
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The third push arrives before soundsPlayed idles the looper, so the second push's 500 ms
		// sound is still playing; only one sound is expected in total.
		service.on("push", null, "[" + dispatch + "]");
		assertEquals(Arrays.asList("v2_new_dispatch_sound"), soundsPlayed());
		// This takes the first recorded activity start; the tip-less push started none, so this
		// one belongs to the second push.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("r1", started.getStringExtra("requirementID"));
		RealTimeTaxiNewDispatchActivity screen = Robolectric.buildActivity(RealTimeTaxiNewDispatchActivity.class, started).setup().get();
		String shown = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		// The empty commission is expected to show as 0, and avgRiderStar 4.5 and callTaxiRate
		// 0.85 are expected to show as credit 9 and a success rate of 85.
		assertEquals("金额: 30 CNY\n小费: 5\n佣金: 0\n起点: 1 Main St\n终点: Airport\n信用: 9\n叫车成功率: 85%", shown);
	}
	
	@Test
	public void contentIntentAndBroadcastFollowTheScreen() {
		SymeZaUtil.userModel = new UserModel("k1", 1, "");
		// setup runs onResume, which sets Content.CONTENT_STATUS to STATUS_FRONT for the next
		// three pushes.
		ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
		service.on("push", null, "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"Taxi nearby\"}]");
		service.on("push", null, "[{\"type\":\"NEW_REAL_TIME_DRIVER\",\"msg\":\"Driver nearby\"}]");
		service.on("push", null, "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"Call\"},{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"Call\"}]");
		// While Content is in front, the driver event sends no broadcast but the taxi event and
		// both identical ride calls do; duplicates are not merged.
		assertEquals(Arrays.asList(PACKAGE + "newrealtimetaxi", PACKAGE + "newridecall", PACKAGE + "newridecall"), broadcasts());
		// pause sets CONTENT_STATUS to STATUS_BACKGROUND, so the rider event broadcasts nothing
		// and its notification opens Content rather than EmptyService.
		content.pause();
		service.on("push", null, "[{\"type\":\"NEW_REAL_TIME_RIDER\",\"msg\":\"Rider nearby\"}]");
		assertEquals(Collections.emptyList(), broadcasts());
		assertEquals(Arrays.asList("106 Taxi nearby -> .base.EmptyService", "105 Driver nearby -> .base.EmptyService",
				"103 Call -> .base.EmptyService", "103 Call -> .base.EmptyService", "104 Rider nearby -> .main.Content"), notifications());
	}
	
	@Test
	public void orderEventsShareOneRefreshGap() {
		SymeZaUtil.userModel = new UserModel("k1", 1, "");
		service.on("push", null, "[{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"Order canceled\"}]");
		service.on("push", null, "[{\"type\":\"RESERVE_TASK_CREATED\",\"msg\":\"Order taken\"},{\"type\":\"NEW_RESERVE\",\"msg\":\"New order\"}]");
		// Only the cancel broadcast is expected: the second push's two events still notify, as ids
		// 100 and 107 in reverse array order, but broadcast nothing.
		assertEquals(Arrays.asList(PACKAGE + "drivercancelorder"), broadcasts());
		assertEquals(Arrays.asList("101 Order canceled -> .base.EmptyService", "100 New order -> .base.EmptyService",
				"107 Order taken -> .base.EmptyService"), notifications());
	}
	
	@Test
	public void locationAlertPlaysAtMostThreeTimesTenMinutesApart() {
		// The default zone is saved so the finally block can undo the zone changes made by
		// setHour.
		TimeZone zone = TimeZone.getDefault();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SymeZaUtil.userModel = new UserModel("k1", 2, "7");
		String failed = "{\"msg\":\"global.failed\"}";
		try {
			// At 04:00 local time no alert is expected, and at 12:00 silent ringer mode blocks it
			// as well.
			setHour(4);
			service.on("UUL_CB", null, failed);
			assertEquals(Collections.emptyList(), soundsPlayed());
			setHour(12);
			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			service.on("UUL_CB", null, failed);
			assertEquals(Collections.emptyList(), soundsPlayed());
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			// In each of the three rounds, the first failure plays the alert and a second failure
			// right after it is silent. Moving the last alert time back 11 × 60 × 1000 = 660000 ms
			// then opens the 10-minute gap again.
			for(int play = 0; play < 3; play++) {
				service.on("UUL_CB", null, failed);
				assertEquals(Arrays.asList("location_updated_sound"), soundsPlayed());
				service.on("UUL_CB", null, failed);
				assertEquals(Collections.emptyList(), soundsPlayed());
				StaticUtil.lastTimeForUpdateLocationError -= 11 * 60 * 1000;
			}
			// The gap is open again, but after three plays the count cap keeps this failure
			// silent.
			service.on("UUL_CB", null, failed);
			assertEquals(Collections.emptyList(), soundsPlayed());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
	
	/**
	 * Sets the default time zone so that the local hour is the given one.
	 */
	private static void setHour(int hour) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks an offset from −12 to +11 hours. For example, with hour 12 and UTC hour 20: (12 −
		// 20 + 36) % 24 = 4, and 4 − 12 = −8, giving "GMT-8", whose local hour is 20 − 8 = 12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((hour - utcHour + 36) % 24) - 12)));
	}
}
