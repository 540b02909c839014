package com.symeza.symeza.cn_tl_10133.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Target of notifications whose screen is already in front: opening one does nothing.
 */
public class EmptyService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		// A bind gets no interface; this service serves only as a notification target.
		return null;
	}
}
