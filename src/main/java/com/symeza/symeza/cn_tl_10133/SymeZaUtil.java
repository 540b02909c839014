package com.symeza.symeza.cn_tl_10133;

public class SymeZaUtil {
	
	public static boolean isDebug = false;
	
	/**
	 * The signed-in user; null until the user signs in.
	 */
	public static UserModel userModel = null;
	
	/**
	 * The push server. The default is the stand-in server on this machine.
	 */
	public static String socketUrl = "http://127.0.0.1:9092";
	
	/**
	 * Throws NumberFormatException or NullPointerException on bad text; callers catch it.
	 */
	public static double stringToDouble(String value) {
		// Besides digits, this accepts surrounding whitespace and the words NaN and Infinity.
		return Double.parseDouble(value);
	}
}
