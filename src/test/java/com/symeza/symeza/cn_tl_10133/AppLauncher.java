package com.symeza.symeza.cn_tl_10133;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way a phone would, with Robolectric as the host: the user signed in from
 * -Dkey (and -DuserType, -DvehicleType), SymeZa launched against -DsocketUrl, for -Dseconds. It
 * prints each notification, broadcast, started activity and sound as it comes.
 */
public class AppLauncher extends AppTestBase {
	
	@Test
	public void run() throws Exception {
		SymeZaUtil.socketUrl = System.getProperty("socketUrl", SymeZaUtil.socketUrl);
		// Without -Dkey the user has a null key; -DuserType defaults to 1 and -DvehicleType to
		// empty.
		launch(new UserModel(System.getProperty("key"), Integer.getInteger("userType", 1), System.getProperty("vehicleType", "")));
		ShadowApplication shadowApp = shadowOf(app);
		Set<ShadowMediaPlayer> playing = new HashSet<>();
		int broadcasts = 0;
		// Ten 100 ms ticks make a second, so the default of 60 seconds gives 600 ticks.
		for(long tick = 0; tick < 10 * Long.getLong("seconds", 60); tick++) {
			// The real sleep lets the socket thread deliver; idleFor then runs the main-looper
			// work that falls due in the same 100 ms.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for(String posted : notifications()) {
				System.out.println("notification " + posted);
			}
			List<Intent> sent = shadowApp.getBroadcastIntents();
			// The broadcast list is never cleared here, so the index keeps earlier broadcasts from
			// printing twice.
			for(; broadcasts < sent.size(); broadcasts++) {
				System.out.println("broadcast " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getExtras());
			}
			for(Intent started; (started = shadowApp.getNextStartedActivity()) != null;) {
				System.out.println("activity " + started.getComponent().getShortClassName() + " " + started.getExtras());
			}
			for(ShadowMediaPlayer player : players) {
				// A player prints once per start; it leaves the set when it stops, so it prints
				// again if it restarts.
				if(player.getState() != ShadowMediaPlayer.State.STARTED) {
					playing.remove(player);
				} else if(playing.add(player)) {
					System.out.println("sound " + app.getResources().getResourceEntryName(player.getSourceResId()));
				}
			}
		}
	}
}
