/*
 * Adds nothing to Activity; EventsTest expects finished-trip notifications to open it.
 */
package com.symeza.symeza.cn_tl_10133.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderRateForDriverActivity extends Activity {
}
