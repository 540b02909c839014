package com.symeza.symeza.cn_tl_10133;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

/**
 * Launcher screen. It starts CoreService, which signs in once a user key is set.
 */
public class SymeZa extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every create. A CoreService that is already running is not created again; it
		// only gets another onStartCommand.
		startService(new Intent(this, CoreService.class));
	}
}
