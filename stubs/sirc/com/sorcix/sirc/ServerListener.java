/*
 * Stand-in for the sIRC IRC client library (com.sorcix.sirc), which no package registry serves.
 * Written from the calls that at.brisabex.vortex.chat.ChatHandler makes, with only those members.
 */
package com.sorcix.sirc;

/**
 * Receives the server events of a connection.
 */
public interface ServerListener {

	void onConnect(IrcConnection irc);

	void onDisconnect(IrcConnection irc);

	void onInvite(IrcConnection irc, User sender, User user, Channel channel);

	void onJoin(IrcConnection irc, Channel channel, User user);

	void onKick(IrcConnection irc, Channel channel, User sender, User user, String reason);

	void onMode(IrcConnection irc, Channel channel, User sender, String mode);

	void onMotd(IrcConnection irc, String motd);

	void onNick(IrcConnection irc, User oldUser, User newUser);

	void onPart(IrcConnection irc, Channel channel, User user, String message);

	void onQuit(IrcConnection irc, User user, String reason);

	void onTopic(IrcConnection irc, Channel channel, User sender, String topic);
}
