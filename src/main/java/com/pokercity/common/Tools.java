/*
 * Gives one check that treats a null string and an empty one alike.
 */
package com.pokercity.common;

public class Tools {

	public static boolean strIsNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
