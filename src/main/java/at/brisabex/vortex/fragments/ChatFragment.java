/*
 * Hosts a live chat list fed by ChatMessageEvents from the bus and sends typed lines through a
 * ChatHandler, which the owner must supply with setHandler. updateState maps the handler's error,
 * loading and connected state onto an error panel, the progress view or the list.
 * updateInputVisibility shows the message field when an authorization is stored and a login button
 * otherwise, and shows neither while the list is hidden. Error text and action survive recreation
 * through the saved state and are reapplied in onStart. Bus events are handled only between
 * onStart and onStop.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.chat.ChatHandler;
import at.brisabex.vortex.chat.ChatMessage;
import at.brisabex.vortex.chat.ChatSpan;
import at.brisabex.vortex.events.ChatConnectedEvent;
import at.brisabex.vortex.events.ChatConnectingEvent;
import at.brisabex.vortex.events.ChatErrorEvent;
import at.brisabex.vortex.events.ChatLoginRequestedEvent;
import at.brisabex.vortex.events.ChatMessageEvent;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.CompatibleArrayAdapter;
import at.brisabex.vortex.utils.PreferenceWrapper;

import com.squareup.otto.Subscribe;

public class ChatFragment extends ListFragment {
	/**
	 * When the adapter holds MAX_CHAT_ITEMS messages, onMessage trims it down to CHAT_ITEM_FLOOR
	 * before adding, so trimming happens in batches rather than on every message.
	 */
	private static final int MAX_CHAT_ITEMS = 350;
	private static final int CHAT_ITEM_FLOOR = 250;

	private static final String STATE_ERROR_MESSAGE = "error_message";
	private static final String STATE_ERROR_ACTION = "error_action";

	private ChatAdapter mAdapter;

	private EditText mMessageEditText;

	private TextView mErrorTextView;
	private Button mRetryButton;

	private ChatHandler handler;

	private Context mContext;

	private RelativeLayout mErrorContainer;
	private LinearLayout mChatContainer;
	private ListView mListView;

	private String authorization;

	/**
	 * Set once the last row is first drawn; until then the list stays in always-scroll mode so the
	 * initial backlog ends at the bottom.
	 */
	private boolean mTranscriptModeInitialized;

	private String mErrorMessage;
	private String mErrorAction;

	private Button mLoginButton;
	/**
	 * Holds the last value given to setListShown or setListShownNoAnimation, and starts true to
	 * match the setListShown(true) call in onViewCreated.
	 */
	private boolean listShown = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

		mAdapter = new ChatAdapter(mContext);
		mAdapter.setNotifyOnChange(true);

		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_ERROR_MESSAGE))
				mErrorMessage = savedInstanceState.getString(STATE_ERROR_MESSAGE);
			if (savedInstanceState.containsKey(STATE_ERROR_ACTION))
				mErrorAction = savedInstanceState.getString(STATE_ERROR_ACTION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The ListFragment's own content (list plus progress view) is placed inside
		// fragment_chat's list_container, so setListShown still switches between list and progress
		// within the chat layout.
		View superContent = super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.fragment_chat, container, false);
		FrameLayout fl = (FrameLayout) root.findViewById(R.id.list_container);
		fl.addView(superContent, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return root;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mChatContainer = (LinearLayout) view.findViewById(R.id.chat_container);
		mErrorContainer = (RelativeLayout) view.findViewById(R.id.error_container);
		mErrorTextView = (TextView) view.findViewById(R.id.error_text);
		mRetryButton = (Button) view.findViewById(R.id.retry);
		mMessageEditText = (EditText) view.findViewById(R.id.message);
		mLoginButton = (Button) view.findViewById(R.id.login);

		mListView = getListView();
		mListView.setDivider(null);
		mListView.setStackFromBottom(false);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		setListAdapter(mAdapter);
		setListShown(true);

		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retry();
			}
		});

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommunicationUtils.getBus().post(new ChatLoginRequestedEvent());
			}
		});

		mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retValue = false;

				// The keyboard's send action sends and clears the text, then hides the soft
				// keyboard; empty text or a missing handler leaves the event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (handler != null && !TextUtils.isEmpty(mMessageEditText.getText())) {
						handler.sendMessage(mMessageEditText.getText().toString());
						v.setText("");

						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						retValue = true;
					}
				}

				return retValue;
			}
		});

		mMessageEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retValue = false;

				// A hardware Enter sends and clears the field like the send action but does not
				// hide the keyboard.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (handler != null && !TextUtils.isEmpty(mMessageEditText.getText())) {
						handler.sendMessage(mMessageEditText.getText().toString());
						mMessageEditText.setText("");
						retValue = true;
					}
				}

				return retValue;
			}
		});
	}

	public void retry() {
		if (handler != null)
			handler.start();
	}

	public void updateState() {
		// Without a view, as while the login replaces the chat, onStart applies the state later.
		if (handler != null && getView() != null) {
			if (!TextUtils.isEmpty(handler.getError()))
				setError(handler.getError());
			else {
				setError(null);

				// Progress replaces the list while the handler is loading, and the list returns
				// once it is connected; every other combination keeps the current view.
				if (isListShown() && handler.isLoadingChat())
					setListShown(false);
				else if (!isListShown() && handler.isConnected())
					setListShown(true);
			}
		}
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		super.setListShownNoAnimation(shown);
		listShown = shown;
		updateInputVisibility();
	}

	@Override
	public void setListShown(boolean shown) {
		super.setListShown(shown);
		listShown = shown;
		updateInputVisibility();
	}

	public boolean isListShown() {
		return listShown;
	}

	public void setError(String errorMessage) {
		setError(errorMessage, null);
	}

	public void setError(String errorMessage, String errorAction) {
		mErrorMessage = errorMessage;
		// A null action falls back to the retry string, so the retry button always gets a label.
		mErrorAction = errorAction == null ? getString(R.string.retry) : errorAction;
		// Without a view only the fields are stored; onStart reapplies them with setError once the
		// view exists.
		if(mChatContainer != null) {
			if(mErrorMessage != null) {
				mChatContainer.setVisibility(View.GONE);
				mErrorContainer.setVisibility(View.VISIBLE);
			} else {
				mErrorContainer.setVisibility(View.GONE);
				mChatContainer.setVisibility(View.VISIBLE);
			}

			mRetryButton.setText(mErrorAction);
			mErrorTextView.setText(mErrorMessage);
		}
	}

	public boolean isErrorMessageShown() {
		return mErrorMessage != null;
	}

	@Override
	public void onStart() {
		super.onStart();

		CommunicationUtils.getBus().register(this);


		if(mErrorMessage != null)
			setError(mErrorMessage, mErrorAction);
		// If the stored authorization changed and the handler's login state no longer matches
		// whether an authorization exists, the handler is restarted so that it reconnects with or
		// without a login.
		if(updateAuthorization()) {
			if(handler != null)
				if(handler.isLoggedIn() != !TextUtils.isEmpty(authorization)) {
					handler.stop();
					handler.start();
				}
		}

		updateState();
		updateInputVisibility();
	}

	private void updateInputVisibility() {
		if (mMessageEditText != null) {
			if (listShown) {
				if (TextUtils.isEmpty(authorization)) {
					mMessageEditText.setVisibility(View.GONE);
					mLoginButton.setVisibility(View.VISIBLE);
				} else {
					mMessageEditText.setVisibility(View.VISIBLE);
					mLoginButton.setVisibility(View.GONE);
				}
			} else {
				mMessageEditText.setVisibility(View.GONE);
				mLoginButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		CommunicationUtils.getBus().unregister(this);
	}

	@Subscribe
	public void onMessage(ChatMessageEvent event) {
		// Example: at 349 messages the next one is just added (350); at 350 the 100 oldest are
		// removed down to 250 and the new one makes 251.
		if(mAdapter.getCount() < MAX_CHAT_ITEMS)
			mAdapter.add(event.getMessage());
		else {
			// Notifications are paused during the batch so the list refreshes once instead of
			// after each of the 100 removals.
			mAdapter.setNotifyOnChange(false);
			while(mAdapter.getCount() > CHAT_ITEM_FLOOR)
				mAdapter.remove(mAdapter.getItem(0));
			mAdapter.add(event.getMessage());
			mAdapter.setNotifyOnChange(true);
			mAdapter.notifyDataSetChanged();

		}
	}

	@Subscribe
	public void onChatConnected(ChatConnectedEvent event) {
		updateState();
	}

	@Subscribe
	public void onChatConnecting(ChatConnectingEvent event) {
		updateState();
	}

	@Subscribe
	public void onChatError(ChatErrorEvent event) {
		updateState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(mErrorMessage != null)
			outState.putString(STATE_ERROR_MESSAGE, mErrorMessage);
		if(mErrorAction != null)
			outState.putString(STATE_ERROR_ACTION, mErrorAction);
	}

	/**
	 *
	 * @return true if the authorization was updated
	 */
	public boolean updateAuthorization() {
		String newAuthorization = PreferenceWrapper.getAuthorization(mContext);
		// The cached value is replaced and true returned when the stored authorization differs
		// from it by reference; onStart uses the result to decide whether to check the handler's
		// login state.
		if(newAuthorization != authorization) {
			authorization = newAuthorization;
			PreferenceWrapper.getUserName(mContext);
			return true;
		} else
			return false;
	}

	public ChatHandler getHandler() {
		return handler;
	}

	public void setHandler(ChatHandler handler) {
		this.handler = handler;
	}

	class ChatAdapter extends CompatibleArrayAdapter<ChatMessage> {
		private Context mContext;
		private LayoutInflater mInflater;

		public ChatAdapter(Context context) {
			super(context, 0);

			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The first time the last row is drawn, the mode switches to normal, so afterwards new
			// messages scroll the list only while the user is already at the bottom.
			if(!mTranscriptModeInitialized && position == getCount() - 1) {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				mTranscriptModeInitialized = true;
			}

			ChatMessage chatMessage = getItem(position);

			TextView tv;
			if(convertView != null && convertView instanceof TextView)
				tv = (TextView) convertView;
			else
				tv = (TextView) mInflater.inflate(R.layout.list_item_chat_message, parent, false);

			SpannableString span = new SpannableString(chatMessage.getMessage());
			// Each ChatSpan covers characters from start (included) to end (excluded) of the
			// message; getRealSpan builds the actual span for this TextView.
			if(chatMessage.getSpans() != null && chatMessage.getSpans().size() > 0)
				for (int i=0; i<chatMessage.getSpans().size(); i++) {
					ChatSpan cs = chatMessage.getSpans().get(i);
					span.setSpan(cs.getRealSpan(tv, mContext), cs.getStart(), cs.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}

			tv.setText(span);
			// Web URLs in the text become clickable links on top of the chat spans.
			Linkify.addLinks(tv, Linkify.WEB_URLS);

			return tv;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows cannot be selected or clicked as list items; links inside the text are handled
			// by the TextView.
			return false;
		}
	}
}
