/*
 * Stand-in for the "more apps" library's log switch.
 */
package com.ixnotro.utils;

public class APSLog {

	private static boolean sLogging;

	public static void enableLogging(boolean logging) {
		sLogging = logging;
	}
}
