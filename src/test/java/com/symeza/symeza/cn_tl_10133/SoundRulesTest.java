/*
 * Puts a driver through three identical ride calls and then a cancel, changing silent mode and the
 * voice preference between calls; only the third call is expected to sound.
 */
package com.symeza.symeza.cn_tl_10133;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The event sound rules, for a driver. It has a class of its own: CoreService's 30 s sound gap
 * outlives a test, and this test needs it open.
 */
public class SoundRulesTest extends AppTestBase {
	
	@Test
	public void soundsKeepOneGapTheVoiceSettingAndSilentMode() {
		CoreService service = launch(null).get();
		SymeZaUtil.userModel = new UserModel("k1", 2, "7");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		String call = "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"A rider is calling\"}]";
		// Silent ringer mode is expected to suppress the ride-call sound.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		service.on("push", null, call);
		assertEquals(Collections.emptyList(), soundsPlayed());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// A "voice" value under systemsettingvoicekey is expected to suppress the sound, while
		// "novoice" lets it play.
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().putString("systemsettingvoicekey", "voice").commit();
		service.on("push", null, call);
		assertEquals(Collections.emptyList(), soundsPlayed());
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().putString("systemsettingvoicekey", "novoice").commit();
		service.on("push", null, call);
		assertEquals(Arrays.asList("real_tim_rider_call"), soundsPlayed());
		// Drains the ride-call broadcasts so that only the cancel's broadcast is checked.
		broadcasts();
		// The cancel arrives within 30 s of the call that played, so it is expected to stay
		// silent. The driver is expected to receive ridercancelorder, where the user of type 1 in
		// EventsTest receives drivercancelorder.
		service.on("push", null, "[{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"Order canceled\"}]");
		assertEquals(Collections.emptyList(), soundsPlayed());
		assertEquals(Arrays.asList("com.symeza.symeza.cn_tl_10133.ridercancelorder"), broadcasts());
	}
}
