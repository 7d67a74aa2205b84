/*
 * Stand-in for the sIRC IRC client library (com.sorcix.sirc), which no package registry serves.
 * Written from the calls that at.brisabex.vortex.chat.ChatHandler makes, with only those members.
 */
package com.sorcix.sirc;

/**
 * Receives the messages that reach a connection.
 */
public interface MessageListener {

	void onAction(IrcConnection irc, User sender, Channel target, String action);

	void onAction(IrcConnection irc, User sender, String action);

	void onCtcpReply(IrcConnection irc, User sender, String command, String message);

	void onMessage(IrcConnection irc, User sender, Channel target, String message);

	void onNotice(IrcConnection irc, User sender, Channel target, String message);

	void onNotice(IrcConnection irc, User sender, String message);

	void onPrivateMessage(IrcConnection irc, User sender, String message);
}
