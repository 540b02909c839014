/*
 * Resets the app's static state before each test and disconnects any socket afterwards. launch
 * sets the user, builds SymeZa, and then creates CoreService from the intent that SymeZa started.
 * broadcasts, notifications and soundsPlayed each drain what they report, so each call returns
 * only what has happened since the previous call.
 */
package com.symeza.symeza.cn_tl_10133;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_tl_10133.main.Content;
import com.symeza.symeza.cn_tl_10133.util.StaticUtil;
import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the host does: SymeZa launched, then CoreService created from the intent that
 * SymeZa started. Sounds that start are recorded by their raw names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedNotifications.class)
public abstract class AppTestBase {
	
	protected final Application app = RuntimeEnvironment.getApplication();
	
	/**
	 * Records every player in creation order; it is copy-on-write so that a loop over it is not
	 * broken by a player created during that loop.
	 */
	protected final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	
	/**
	 * The static fields cleared here outlive a single test, so without this reset one test's user,
	 * socket or screen state would carry over into the next.
	 */
	@Before
	public void resetApp() {
		SymeZaUtil.userModel = null;
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		PostedNotifications.posted.clear();
		Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		StaticUtil.lastTimeForUpdateLocationError = 0;
		StaticUtil.update_location_error_sound_played_count = 0;
		// Every source reports a 500 ms duration with no preparation delay, so a started sound
		// completes once the looper has been idled past 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}
	
	@After
	public void closeSocket() {
		if(CoreService.socketStatic != null) {
			// Disconnecting stops a connection left open from reporting into the next test.
			CoreService.socketStatic.disconnect();
		}
	}
	
	/**
	 * The user must be set before SymeZa starts the service, because the service reads it while it
	 * is being created.
	 */
	protected ServiceController<CoreService> launch(UserModel user) {
		SymeZaUtil.userModel = user;
		Robolectric.buildActivity(SymeZa.class).setup();
		// The shadow only records SymeZa's startService call, so the service is built from that
		// recorded intent; this step must come after the activity setup. startCommand passes flags
		// 0 and start ID 1.
		return Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}
	
	/**
	 * Returns the actions of the broadcasts sent since the last call.
	 */
	protected List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for(Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		// The shadow keeps every broadcast it has seen, so without clearing the list a later call
		// would report these actions again.
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}
	
	/**
	 * Returns the notifications posted since the last call.
	 */
	protected List<String> notifications() {
		// The list is copied before it is cleared so the returned list stays intact.
		List<String> posted = new ArrayList<>(PostedNotifications.posted);
		PostedNotifications.posted.clear();
		return posted;
	}
	
	/**
	 * Returns the sounds that are playing, then lets them play out.
	 */
	protected List<String> soundsPlayed() {
		List<String> played = new ArrayList<>();
		for(ShadowMediaPlayer player : players) {
			if(player.getState() == ShadowMediaPlayer.State.STARTED) {
				played.add(app.getResources().getResourceEntryName(player.getSourceResId()));
			}
		}
		// Idling one second of looper time lets each 500 ms sound finish, so the next call does
		// not report it a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return played;
	}
}
