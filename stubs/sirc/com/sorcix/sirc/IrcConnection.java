/*
 * Stand-in for the sIRC IRC client library (com.sorcix.sirc), which no package registry serves.
 * Written from the calls that at.brisabex.vortex.chat.ChatHandler makes, with only those members.
 */
package com.sorcix.sirc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connection to an IRC server. connect() registers with PASS and NICK; a reader thread then
 * answers PING and hands what the server sends to the listeners.
 */
public class IrcConnection {

	private final String server;
	private final int port;
	private final String password;
	private String nick;
	private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
	private final List<ServerListener> serverListeners = new CopyOnWriteArrayList<ServerListener>();
	private Socket socket;
	private Writer out;

	public IrcConnection(String server, int port, String password) {
		this.server = server;
		this.port = port;
		this.password = password;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}

	public void addServerListener(ServerListener listener) {
		serverListeners.add(listener);
	}

	public User getClient() {
		return new User(nick);
	}

	/**
	 * Channel names get a leading '#' when they have none.
	 */
	public Channel createChannel(String name) {
		return new Channel(name.startsWith("#") ? name : "#" + name, this);
	}

	public void connect() throws IOException {
		socket = new Socket(server, port);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		final BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		if (password != null) {
			sendRaw("PASS " + password);
		}
		sendRaw("NICK " + nick);
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						IrcDebug.log("<<< " + line);
						dispatch(line);
					}
				} catch (IOException e) {
					IrcDebug.log("connection closed: " + e.getMessage());
				}
				for (ServerListener l : serverListeners) {
					l.onDisconnect(IrcConnection.this);
				}
			}
		}, "sirc-reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void disconnect() {
		try {
			sendRaw("QUIT");
		} catch (IOException e) {
			// already gone
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	synchronized void sendRaw(String line) throws IOException {
		if (out == null) {
			throw new IOException("not connected");
		}
		IrcDebug.log(">>> " + line);
		out.write(line + "\r\n");
		out.flush();
	}

	private void dispatch(String line) throws IOException {
		String prefix = null;
		if (line.startsWith(":")) {
			int space = line.indexOf(' ');
			if (space < 0) {
				return;
			}
			prefix = line.substring(1, space);
			line = line.substring(space + 1);
		}
		String trailing = null;
		int colon = line.indexOf(" :");
		if (colon >= 0) {
			trailing = line.substring(colon + 2);
			line = line.substring(0, colon);
		}
		String[] parts = line.trim().split(" +");
		String command = parts[0].toUpperCase();
		String target = parts.length > 1 ? parts[1] : trailing;
		User sender = prefix == null ? null : new User(prefix.split("!", 2)[0]);
		Channel channel = target != null && target.startsWith("#") ? new Channel(target, this) : null;

		if (command.equals("PING")) {
			sendRaw("PONG :" + (trailing == null ? target : trailing));
		} else if (command.equals("001")) {
			for (ServerListener l : serverListeners) {
				l.onConnect(this);
			}
		} else if (command.equals("JOIN") && channel != null) {
			for (ServerListener l : serverListeners) {
				l.onJoin(this, channel, sender);
			}
		} else if (command.equals("PRIVMSG") && trailing != null) {
			boolean action = trailing.startsWith("\u0001ACTION ") && trailing.endsWith("\u0001");
			String text = action ? trailing.substring(8, trailing.length() - 1) : trailing;
			for (MessageListener l : messageListeners) {
				if (action && channel != null) {
					l.onAction(this, sender, channel, text);
				} else if (action) {
					l.onAction(this, sender, text);
				} else if (channel != null) {
					l.onMessage(this, sender, channel, text);
				} else {
					l.onPrivateMessage(this, sender, text);
				}
			}
		} else if (command.equals("NOTICE") && trailing != null) {
			for (MessageListener l : messageListeners) {
				if (channel != null) {
					l.onNotice(this, sender, channel, trailing);
				} else {
					l.onNotice(this, sender, trailing);
				}
			}
		}
	}
}
