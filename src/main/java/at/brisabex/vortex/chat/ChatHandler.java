/*
 * Connects to an IRC chat server, joins one channel, and turns its messages and actions into
 * styled ChatMessage objects posted as events on a shared bus. start() builds the connection on a
 * background task, anonymously or with the stored login, and registers this object for message and
 * server callbacks; stop() tears it down on another background task. The isLoadingChat and
 * isConnected flags together with mConnection decide whether a pending start may connect and
 * whether a disconnect counts as an error.
 */
package at.brisabex.vortex.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import at.brisabex.vortex.R;
import at.brisabex.vortex.events.BaseEvent;
import at.brisabex.vortex.events.ChatConnectedEvent;
import at.brisabex.vortex.events.ChatConnectingEvent;
import at.brisabex.vortex.events.ChatErrorEvent;
import at.brisabex.vortex.events.ChatMessageEvent;
import at.brisabex.vortex.model.Emoticon;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import com.google.gson.reflect.TypeToken;
import com.sorcix.sirc.Channel;
import com.sorcix.sirc.IrcConnection;
import com.sorcix.sirc.IrcDebug;
import com.sorcix.sirc.MessageListener;
import com.sorcix.sirc.ServerListener;
import com.sorcix.sirc.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatHandler implements MessageListener, ServerListener {

	private IrcConnection mConnection;

	private String mChannelName;

	private Context mContext;

	private Handler mHandler;

	/**
	 * Host and port can be overridden by system properties; otherwise the defaults shown apply.
	 */
	private static final String SERVER_URL = System.getProperty("vortex.chat.host", "irc.twitch.tv");

	private static final int SERVER_PORT = Integer.getInteger("vortex.chat.port", 6667);

	/**
	 * Ten ARGB nick colours; the nick's hash picks one, so a given nick always gets the same
	 * colour.
	 */
	private static final int[] COLORS = { 0xff33B5E5, 0xffAA66CC, 0xff99CC00,
			0xffFFBB33, 0xffFF4444, 0xff0099CC, 0xff9933CC, 0xff669900,
			0xffFF8800, 0xffCC0000 };

	/**
	 * Null until loaded in start() and left unchanged if reading fails; while null, messages get
	 * no emoticon spans.
	 */
	private List<Emoticon> emoticons;

	/**
	 * True from start() until connected or stopped; the start task checks it just before
	 * connecting, so a stop() in between cancels the connect.
	 */
	private boolean isLoadingChat;

	private boolean isConnected;

	private String error;

	private String mNick;

	private boolean isLoggedIn;

	private static final String EMOTICON_FILE = "vortexemoticons.json";

	public ChatHandler(Context context, String channelName) {
		mContext = context;
		mChannelName = channelName;
		mHandler = new Handler(Looper.getMainLooper());
		IrcDebug.setEnabled(true);

	}

	/**
	 * Does nothing while a connection exists; the connection is opened on a background task, while
	 * the emoticon list is read on the calling thread.
	 */
	public void start() {
		if (mConnection == null) {
			error = null;
			isConnected = false;
			setLoadingChat(true);
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						String authorization = PreferenceWrapper
								.getAuthorization(mContext);
						String userName = PreferenceWrapper
								.getUserName(mContext);

						if (TextUtils.isEmpty(authorization)
								|| TextUtils.isEmpty(userName)) {
							isLoggedIn = false;
							// Without stored credentials an anonymous nick is used and the
							// password argument is a fixed string.
							mConnection = new IrcConnection(SERVER_URL,
									SERVER_PORT, "blabla");
							Random r = new Random();
							// The random value is zero-padded to at least 13 digits and cut to its
							// first 13, e.g. 42 gives justinfan0000000000042.
							mNick = "justinfan"
									+ String.format("%013d",
											Math.abs(r.nextLong())).substring(
											0, 13);
							mConnection.setNick(mNick);
						} else {
							isLoggedIn = true;
							// The stored token's "OAuth " prefix is rewritten to "oauth:" before
							// being passed to the connection.
							mConnection = new IrcConnection(SERVER_URL,
									SERVER_PORT, authorization.replace(
											"OAuth ", "oauth:"));
							mNick = userName;
							mConnection.setNick(mNick);
						}
						mConnection.addMessageListener(ChatHandler.this);
						mConnection.addServerListener(ChatHandler.this);
						// stop() came before mConnection was set: don't connect
						if (!isLoadingChat) {
							mConnection = null;
							return null;
						}
						mConnection.connect();
					} catch (Exception e) {
						e.printStackTrace();
						mConnection = null;
						setError(mContext
								.getString(R.string.error_message_connection_problem));
					}
					return null;
				}

			};
			task.execute();

			Type type = new TypeToken<List<Emoticon>>() {
			}.getType();
			try {
				InputStream is = mContext.getAssets().open(EMOTICON_FILE);
				InputStreamReader in = new InputStreamReader(is, "UTF-8");
				emoticons = GsonUtils.getInstance().fromJson(in, type);
				in.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		// also when a start is still running, so that it doesn't connect
		setLoadingChat(false);
		if (mConnection != null) {
			final IrcConnection con = mConnection;
			setConnected(false);
			// With the field and both flags cleared first, onDisconnect for this connection fails
			// its check and posts no error.
			mConnection = null;

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					con.disconnect();
					return null;
				}

			};
			task.execute();
		}
	}

	/**
	 * Does nothing when not connected; nick and connection are captured now so a later stop() or
	 * restart cannot change them, and the sent text is also shown locally through processMessage.
	 */
	public void sendMessage(final String text) {
		final String currentNick = mNick;
		final IrcConnection con = mConnection;
		if (con != null) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					con.createChannel(mChannelName).send(text);
					processMessage(currentNick, text);
					return null;
				}
			};
			task.execute();
		}
	}

	@Override
	public void onAction(IrcConnection irc, User sender, String action) {
		String message = sender.getNick() + " " + action;

		List<ChatSpan> spans = new ArrayList<ChatSpan>();

		if (!TextUtils.isEmpty(message)) {
			int nickLength = sender.getNick().length();
			spans.add(new BoldSpan(0, nickLength));
			// Taking the remainder before abs keeps the index in 0..9, e.g. hash -23 gives -3 and
			// index 3.
			final int colorIndex = Math.abs(sender.getNick().hashCode()
					% COLORS.length);
			spans.add(new ColorSpan(0, nickLength, COLORS[colorIndex]));
		}

		ChatMessage m = new ChatMessage(message, spans);
		post(new ChatMessageEvent(m));
	}

	@Override
	public void onMessage(IrcConnection irc, User sender, Channel target,
			String message) {
		processMessage(sender.getNick(), message);
	}

	/**
	 * Builds "nick: text", styles the nick, and adds a UrlImageSpan for every match of every
	 * emoticon pattern in the text part.
	 */
	private void processMessage(String nick, String messageText) {
		String message = nick + ": " + messageText;
		List<ChatSpan> spans = new ArrayList<ChatSpan>();

		if (!TextUtils.isEmpty(message)) {
			int nickLength = nick.length();
			spans.add(new BoldSpan(0, nickLength));
			final int colorIndex = Math.abs(nick.hashCode() % COLORS.length);
			spans.add(new ColorSpan(0, nickLength, COLORS[colorIndex]));

			if (emoticons != null) {
				for (int i = 0; i < emoticons.size(); i++) {
					Emoticon e = emoticons.get(i);

					// Each regex is compiled on first use and cached on its Emoticon.
					if (e.getPattern() == null) {
						e.setPattern(Pattern.compile(e.getRegex()));
					}

					// The first search starts after the nick and colon so patterns cannot match
					// inside the nick; for "bob: Kappa" it starts at 4 and finds Kappa at 5 to 10.
					int findStart = nickLength + 1;

					Matcher m = e.getPattern().matcher(message);

					// find(int) resets the matcher, so it is used only for the first search; later
					// calls use find() to continue after the previous match.
					while (findStart == 0 ? m.find() : m.find(findStart)) {
						findStart = 0;
						spans.add(new UrlImageSpan(m.start(), m.end(), e
								.getUrl()));
					}
				}
			}
		}

		ChatMessage m = new ChatMessage(message, spans);
		post(new ChatMessageEvent(m));
	}

	/**
	 * Callbacks run off the main thread; going through the main-looper handler delivers every bus
	 * event on the main thread.
	 */
	private void post(final BaseEvent event) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				CommunicationUtils.getBus().post(event);
			}
		});
	}

	/**
	 * The channel is ignored; formatting matches the channel-less action.
	 */
	@Override
	public void onAction(IrcConnection irc, User sender, Channel target,
			String message) {
		onAction(irc, sender, message);
	}

	/**
	 * This and the other empty callbacks ignore their event and post nothing.
	 */
	@Override
	public void onNotice(IrcConnection irc, User sender, Channel target,
			String notice) {

	}

	@Override
	public void onCtcpReply(IrcConnection irc, User sender, String type,
			String message) {

	}

	@Override
	public void onNick(IrcConnection irc, User oldUser, User newUser) {

	}

	@Override
	public void onQuit(IrcConnection irc, User user, String reason) {

	}

	@Override
	public void onKick(IrcConnection irc, Channel channel, User sender,
			User user, String reason) {

	}

	@Override
	public void onNotice(IrcConnection irc, User sender, String message) {

	}

	@Override
	public void onInvite(IrcConnection irc, User sender, User user,
			Channel channel) {

	}

	@Override
	public void onMotd(IrcConnection irc, String motd) {

	}

	@Override
	public void onPart(IrcConnection irc, Channel channel, User user,
			String message) {

	}

	@Override
	public void onMode(IrcConnection irc, Channel channel, User sender,
			String mode) {

	}

	@Override
	public void onTopic(IrcConnection irc, Channel channel, User sender,
			String topic) {

	}

	@Override
	public void onPrivateMessage(IrcConnection irc, User sender, String message) {

	}

	public List<Emoticon> getEmoticons() {
		return emoticons;
	}

	public void setEmoticons(List<Emoticon> emoticons) {
		this.emoticons = emoticons;
	}

	public boolean isLoadingChat() {
		return isLoadingChat;
	}

	/**
	 * Only entering the loading state posts an event.
	 */
	public void setLoadingChat(boolean isLoadingChat) {
		this.isLoadingChat = isLoadingChat;
		if (isLoadingChat) {
			post(new ChatConnectingEvent());
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Becoming connected ends loading and posts a connected event; false only clears the flag.
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
		if (isConnected) {
			setLoadingChat(false);
		}

		if (isConnected) {
			post(new ChatConnectedEvent());
		}

	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
		if (!TextUtils.isEmpty(error)) {
			post(new ChatErrorEvent(error));
		}
	}

	/**
	 * The channel is joined with a # prefix; connected is reported only once the join comes back.
	 */
	@Override
	public void onConnect(IrcConnection irc) {
		irc.createChannel("#" + mChannelName).join();
	}

	@Override
	public void onDisconnect(IrcConnection irc) {
		// Only for the current connection: one that a restart replaced closes later.
		if (irc == mConnection && (isConnected || isLoadingChat)) {
			setError(mContext
					.getString(R.string.error_message_connection_problem));
			setConnected(false);
			mConnection = null;
		}
	}

	@Override
	public void onJoin(IrcConnection irc, Channel channel, User user) {
		// Joins by other users are ignored; only the own client's join, or one without a user,
		// marks the chat connected and shows a local notice in the error text colour.
		if (user == null || user.equals(irc.getClient())) {
			setConnected(true);
			List<ChatSpan> spans = new ArrayList<ChatSpan>();
			String message = mContext
					.getString(R.string.message_connected_to_the_chat);
			spans.add(new ColorSpan(0, message.length(), mContext
					.getResources().getColor(R.color.textColorListError)));
			ChatMessage m = new ChatMessage(message, spans);
			post(new ChatMessageEvent(m));
		}
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

}
