package com.symeza.symeza.cn_tl_10133.main.realtime.rider;

import android.app.Activity;

import com.symeza.symeza.cn_tl_10133.websocket.CoreService;

/**
 * CONTENT_STATUS tells CoreService whether this screen is not open, in the background or in front.
 */
public class RealTimeRiderWaitingGrabedMapActivity extends Activity {
	
	/**
	 * Once paused, this stays STATUS_BACKGROUND even after the screen closes, because nothing
	 * resets it to STATUS_ON_PROGRESS.
	 */
	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
	
	@Override
	protected void onResume() {
		super.onResume();
		CONTENT_STATUS = CoreService.STATUS_FRONT;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
	}
}
