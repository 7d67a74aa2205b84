/*
 * Stand-in for the sIRC IRC client library (com.sorcix.sirc), which no package registry serves.
 * Written from the calls that at.brisabex.vortex.chat.ChatHandler makes, with only those members.
 */
package com.sorcix.sirc;

import java.util.Locale;

/**
 * An IRC user, equal to another by nick (IRC nicks ignore case).
 */
public class User {

	private final String nick;

	User(String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && nick != null && nick.equalsIgnoreCase(((User) o).nick);
	}

	@Override
	public int hashCode() {
		return nick == null ? 0 : nick.toLowerCase(Locale.ROOT).hashCode();
	}
}
