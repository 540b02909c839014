/*
 * Tests whether a string is null or has no characters.
 */
package com.symeza.symeza.cn_tl_10133;

public class StringUtil {
	
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
