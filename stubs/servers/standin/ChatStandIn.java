/*
 * Stand-in for the Twitch chat's IRC server, which can't be reached from here. A small working IRC
 * server on 127.0.0.1: registration with PASS and NICK (a justinfan<digits> nick joins anonymously
 * with any password and may only read; any other nick needs PASS oauth:<token> with that user's
 * token from twitch-data.json, else a NOTICE and the connection closes), the welcome 001, JOIN
 * echoed to every member of the channel, PRIVMSG relayed to a channel's other members or delivered
 * to a nick, PING/PONG, and QUIT or a closed socket leaving the channels. Started by the tests;
 * the app reaches it through the vortex.chat.* system properties that ChatHandler reads.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatStandIn {

    private static final String HOST = "tmi.twitch.tv";

    private final Map<String, String> tokens = new HashMap<>();
    private final Set<Client> clients = new CopyOnWriteArraySet<>();
    private ServerSocket server;
    private Thread accepting;
    private int port;

    public ChatStandIn(File dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement u : new Gson().fromJson(in, JsonObject.class).getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                tokens.put(user.get("name").getAsString(), user.get("token").getAsString());
            }
        }
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public synchronized void start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.port = server.getLocalPort();
        final ServerSocket listening = server;
        accepting = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Client client = new Client(listening.accept());
                    clients.add(client);
                    Thread t = new Thread(client::run, "chat-stand-in-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "chat-stand-in");
        accepting.setDaemon(true);
        accepting.start();
    }

    /** Stops serving and drops every connection. */
    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
            try {
                // the port is free once the accept that waits on it has returned
                accepting.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Client c : clients) {
            c.close();
        }
    }

    public int getPort() {
        return port;
    }

    /** The nick of each connection that is in a channel now. */
    public List<String> getMembers(String channel) {
        List<String> members = new ArrayList<>();
        for (Client c : clients) {
            if (c.channels.contains(channel)) {
                members.add(c.nick);
            }
        }
        return members;
    }

    private void toChannel(String channel, Client from, String line, boolean toSender) {
        for (Client c : clients) {
            if (c.channels.contains(channel) && (toSender || c != from)) {
                c.send(line);
            }
        }
    }

    private final class Client {
        private final Socket socket;
        private final Writer out;
        private final Set<String> channels = new CopyOnWriteArraySet<>();
        private String pass;
        private String nick;
        private boolean registered;
        private boolean anonymous;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null && handle(line)) {
                    // until QUIT or a refused login
                }
            } catch (IOException e) {
                // connection lost
            } finally {
                close();
            }
        }

        /** @return false when the connection is to close */
        private boolean handle(String line) {
            String trailing = null;
            int colon = line.indexOf(" :");
            if (colon >= 0) {
                trailing = line.substring(colon + 2);
                line = line.substring(0, colon);
            }
            String[] parts = line.trim().split(" +");
            String command = parts[0].toUpperCase(Locale.ROOT);
            String arg = parts.length > 1 ? parts[1] : trailing;
            switch (command) {
                case "PASS":
                    pass = arg;
                    return true;
                case "NICK":
                    return register(arg);
                case "PING":
                    send(":" + HOST + " PONG " + HOST + " :" + (trailing != null ? trailing : arg));
                    return true;
                case "QUIT":
                    return false;
                default:
                    break;
            }
            if (!registered || arg == null) {
                return true;
            }
            if (command.equals("JOIN")) {
                String channel = arg.toLowerCase(Locale.ROOT);
                channels.add(channel);
                toChannel(channel, this, ":" + prefix() + " JOIN " + channel, true);
            } else if (command.equals("PRIVMSG") && trailing != null && !anonymous) {
                String message = ":" + prefix() + " PRIVMSG " + arg + " :" + trailing;
                if (arg.startsWith("#")) {
                    if (channels.contains(arg.toLowerCase(Locale.ROOT))) {
                        toChannel(arg.toLowerCase(Locale.ROOT), this, message, false);
                    }
                } else {
                    for (Client c : clients) {
                        if (arg.equalsIgnoreCase(c.nick) && c.registered) {
                            c.send(message);
                        }
                    }
                }
            }
            return true;
        }

        private boolean register(String requested) {
            if (requested == null) {
                return true;
            }
            String name = requested.toLowerCase(Locale.ROOT);
            anonymous = name.matches("justinfan\\d+");
            String token = tokens.get(name);
            if (!anonymous && (token == null || !("oauth:" + token).equals(pass))) {
                send(":" + HOST + " NOTICE * :Login authentication failed");
                return false;
            }
            nick = name;
            registered = true;
            send(":" + HOST + " 001 " + nick + " :Welcome, GLHF!");
            return true;
        }

        private String prefix() {
            return nick + "!" + nick + "@" + nick + "." + HOST;
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            channels.clear();
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

}
