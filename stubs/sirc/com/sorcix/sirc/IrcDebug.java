/*
 * Stand-in for the sIRC IRC client library (com.sorcix.sirc), which no package registry serves.
 * Written from the calls that at.brisabex.vortex.chat.ChatHandler makes, with only those members.
 */
package com.sorcix.sirc;

/**
 * When enabled, the IRC traffic is written to standard error.
 */
public class IrcDebug {

	private static volatile boolean enabled;

	public static void setEnabled(boolean enabled) {
		IrcDebug.enabled = enabled;
	}

	static void log(String line) {
		if (enabled) {
			System.err.println("sIRC " + line);
		}
	}
}
