/*
 * Stand-in for AdWhirl's configuration manager: it only keeps the expiry time it is given.
 */
package com.adwhirl;

public class AdWhirlManager {

	private static long configExpireTimeout;

	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}
}
