/*
 * Stand-in for the sIRC IRC client library (com.sorcix.sirc), which no package registry serves.
 * Written from the calls that at.brisabex.vortex.chat.ChatHandler makes, with only those members.
 */
package com.sorcix.sirc;

import java.io.IOException;

/**
 * An IRC channel on one connection, named with its leading '#'.
 */
public class Channel {

	private final String name;
	private final IrcConnection irc;

	Channel(String name, IrcConnection irc) {
		this.name = name;
		this.irc = irc;
	}

	public void join() {
		raw("JOIN " + name);
	}

	/**
	 * Sends a message to the channel (PRIVMSG).
	 */
	public void send(String message) {
		raw("PRIVMSG " + name + " :" + message);
	}

	private void raw(String line) {
		try {
			irc.sendRaw(line);
		} catch (IOException e) {
			IrcDebug.log("could not send: " + e.getMessage());
		}
	}
}
