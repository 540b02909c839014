package com.symeza.symeza.cn_tl_10133.util;

public class StaticUtil {
	
	/**
	 * When the location alert last played, or the location was last updated.
	 */
	public static long lastTimeForUpdateLocationError = 0;
	
	/**
	 * Counts alert plays; EventsTest expects no alert after the third.
	 */
	public static int update_location_error_sound_played_count = 0;
}
