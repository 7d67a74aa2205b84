/*
 * Plays the live video of the Stream set on this fragment. On each start it fetches an access
 * token, asks the usher service for the playlist text, and retries a second usher service if that
 * fails. It parses quality names and their URLs into a map, fills a single-choice popup menu, and
 * loads the saved or a fallback quality into the video view. Callbacks from the video view then
 * drive the progress, error and overlay views, and the overlay hides itself after a delay only
 * while playing. Fullscreen only flips a flag, swaps the icon and posts a bus event, so the host
 * must do the layout change.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.events.PlayerRevertFullscreenEvent;
import at.brisabex.vortex.events.PlayerToFullscreenEvent;
import at.brisabex.vortex.events.PlayerUIHiddenEvent;
import at.brisabex.vortex.model.NewTokenResponse;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.net.ServiceFactory;
import at.brisabex.vortex.net.TwitchApiService;
import at.brisabex.vortex.net.TwitchUsherService;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;
import at.brisabex.vortex.widgets.WorkaroundVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registered as the prepared, error and completion listener on each video view it creates, so
 * playback state changes come back through the three callbacks below.
 */
public class PlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Bundle key under which the fullscreen flag survives recreation.
     */
    private static final String STATE_FULLSCREEN = "fullscreen";
    /**
     * Group id shared by all quality menu items, so setGroupCheckable can make them single-choice.
     */
    private static final int GROUP_QUALITY = 62346;
    /**
     * Milliseconds the overlay stays up after showUI before the auto-hide runnable fires, here 7
     * seconds.
     */
    private static final int AUTOHIDE_UI_DELAY = 7000;

    /**
     * Set by setStream; while null, onStart and refresh start no lookup.
     */
    private Stream stream;
    private Context mContext;
    private TwitchApiService mApiService;
    private TwitchUsherService mUsherService;
    /**
     * Second usher service, tried only after the first request fails.
     */
    private TwitchUsherService mFallbackService;
    private Handler mHandler;
    /**
     * Auto-hide task, posted by showUI and cancelled by hideUI and by each new showUI.
     */
    private Runnable mRunnable;

    /**
     * Kept in a field so a video view recreated in selectStream gets the same tap handling.
     */
    private View.OnTouchListener mVideoViewOnTouchListener;
    /**
     * Maps quality name to playlist URL; mPlaylistKeys keeps the order the names appeared in,
     * which the HashMap does not.
     */
    private Map<String, String> mPlaylists;
    private List<String> mPlaylistKeys;

    /**
     * Quality now loaded; null makes the next selectStream load even a quality that was playing
     * before.
     */
    private String mCurrentQuality;

    private ViewGroup mRootContainer;
    private RelativeLayout mOverlay;
    private RelativeLayout mErrorContainer;
    private WorkaroundVideoView mVideoView;
    private View mProgressView;
    private String mErrorMessage;
    private ImageButton mQualityButton;
    private ImageButton mFullscreenButton;
    private PopupMenu mQualityPopup;
    private Menu mQualityMenu;
    private Button mRetryButton;
    private TextView mProgressTextView;
    private TextView mErrorTextView;
    /**
     * mStarted is true between onStart and onStop; mPlaying is true from onPrepared until
     * completion, error or stop.
     */
    private boolean mStarted;
    private boolean mPlaying;
    private boolean fullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mApiService = ServiceFactory.getTwitchApiService(mContext);
        mUsherService = ServiceFactory.getTwitchUsherService(mContext);
        mFallbackService = ServiceFactory.getJustinUsherService(mContext);
        mHandler = new Handler();
        // Hides the overlay only when started and playing, so controls stay visible after an
        // error, completion or stop.
        mRunnable = new Runnable() {

            @Override
            public void run() {
                if (mOverlay != null && mStarted) {
                    if (mPlaying) {
                        hideUI();
                    }
                }
            }
        };

        // Restores the flag saved in onSaveInstanceState; the button icon is set from it in
        // onViewCreated.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(STATE_FULLSCREEN, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootContainer = (ViewGroup) view.findViewById(R.id.root_container);
        mVideoView = (WorkaroundVideoView) view.findViewById(R.id.video);
        mOverlay = (RelativeLayout) view.findViewById(R.id.overlay);
        mProgressView = view.findViewById(R.id.progress_container);
        mProgressTextView = (TextView) view.findViewById(R.id.progress_text);
        mErrorContainer = (RelativeLayout) view.findViewById(R.id.error_container);
        mErrorTextView = (TextView) view.findViewById(R.id.error_text);
        mRetryButton = (Button) view.findViewById(R.id.retry);
        mQualityButton = (ImageButton) view.findViewById(R.id.change_quality_button);
        mFullscreenButton = (ImageButton) view.findViewById(R.id.fullscreen_button);

        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mRetryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        mVideoViewOnTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event toggles and is consumed, so one tap flips the overlay once
                // and not again on the up event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleUI();
                    return true;
                } else {
                    return false;
                }
            }
        };
        mVideoView.setOnTouchListener(mVideoViewOnTouchListener);

        mQualityPopup = new PopupMenu(mContext, mQualityButton);
        mQualityPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids are given from 1 upward in onPlaylistsLoaded, and only ids 1 to 9 are
                // acted on; for a tenth or later item this returns false.
                if (item.getItemId() < 10 && item.getItemId() > 0) {
                    // The menu title is the quality name, which is the key into mPlaylists.
                    selectStream(item.getTitle().toString());
                    return true;
                }
                return false;
            }
        });
        mQualityMenu = mQualityPopup.getMenu();
        mQualityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mQualityPopup.show();
            }
        });

        mFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerFragment.this.fullscreen = !PlayerFragment.this.fullscreen;

                updateFullscreenButton();

                // The host receives this event on the bus and changes the layout; this fragment
                // only tracks the flag and icon.
                CommunicationUtils.getBus().post(PlayerFragment.this.fullscreen ? new PlayerToFullscreenEvent() : new PlayerRevertFullscreenEvent());

                // Entering fullscreen hides the controls at once instead of waiting for the
                // auto-hide delay.
                if (fullscreen) {
                    hideUI();
                }
            }
        });
        updateFullscreenButton();
    }

    public void updateFullscreenButton() {
        // May run through setFullscreen before the view exists, when the button is still null.
        if (mFullscreenButton != null) {
            mFullscreenButton.setImageResource(fullscreen ?
                    R.drawable.ic_player_return_from_full_screen :
                    R.drawable.ic_player_to_full_screen);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_FULLSCREEN, fullscreen);
        super.onSaveInstanceState(outState);
    }

    public void refresh() {
        if (stream != null) {
            // Clearing the current quality lets selectStream reload the same quality after a
            // retry.
            mCurrentQuality = null;
            showChannel(stream.getChannel().getName());
        }
    }

    private void showProgress(String message) {
        mErrorContainer.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
        mProgressTextView.setText(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
        // Each start repeats the full token and playlist lookup, because onStop clears the loaded
        // playlists and menu.
        if (stream != null) {
            showChannel(stream.getChannel().getName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets all playback state so the next onStart rebuilds everything from a fresh response.
        mCurrentQuality = null;
        mStarted = false;
        mPlaying = false;
        if (mQualityMenu != null) {
            mQualityMenu.clear();
        }
        if (mPlaylists != null) {
            mPlaylists.clear();
        }
        if (mPlaylistKeys != null) {
            mPlaylistKeys.clear();
        }
    }

    /**
     * Parses the playlist text line by line: a line starting with "#" that holds NAME="..." sets
     * the current title, and the next non-"#" line is taken as that title's URL. For lines with
     * NAME="High", then another "#" line, then u1, "High" maps to u1.
     */
    private void processUsherResponse(Response response) {
        // The response can arrive after the fragment has left its activity; then it is dropped.
        if (getActivity() != null) {
            BufferedReader reader = null;
            try {
                InputStream inputStream = response.getBody().in();
                // New collections replace the old ones, so no entries from an earlier response
                // remain.
                mPlaylistKeys = new ArrayList<String>();
                mPlaylists = new HashMap<String, String>();
                try {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    String currentTitle = null;
                    Pattern pattern = Pattern.compile("NAME=\"([^\"]*)\"");
                    while ((line = reader.readLine()) != null) {
                        if (!TextUtils.isEmpty(line)) {
                            line = line.trim();
                            if (line.startsWith("#")) {
                                // A "#" line without NAME keeps the previous title, so tag lines
                                // between a name and its URL do not lose it.
                                Matcher matcher = pattern.matcher(line);
                                if (matcher.find()) {
                                    currentTitle = matcher.group(1);
                                }
                            } else {
                                // A URL seen before any name is skipped, and a repeated name keeps
                                // its first URL.
                                if (currentTitle != null && !mPlaylists.containsKey(currentTitle)) {
                                    mPlaylistKeys.add(currentTitle);
                                    mPlaylists.put(currentTitle, line);
                                }
                            }
                        }
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                // The menu and stream selection run only after the whole body is read; a read
                // failure shows the connection error instead.
                onPlaylistsLoaded();
            } catch (IOException e) {
                e.printStackTrace();
                setError(getString(R.string.error_message_connection_problem));
            }
        }
    }

    /**
     * Requests the playlist with the token and signature; on failure the same request goes to the
     * fallback service, and only its failure shows an error.
     */
    private void getStreamLocations(final String channelName, final String token, final String sig) {
        mUsherService.getStreamLocations(channelName, token, sig, new Callback<Response>() {

            @Override
            public void success(Response response, Response raw) {
                processUsherResponse(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    mFallbackService.getStreamLocations(channelName, token, sig, new Callback<Response>() {

                        @Override
                        public void success(Response response, Response raw) {
                            processUsherResponse(response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (getActivity() != null) {
                                setError(getString(R.string.error_message_connection_problem));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * First step of a lookup; the token and signature it returns are passed on to the usher
     * request.
     */
    private void getToken(final String channelName) {
        mApiService.getToken(channelName, new Callback<NewTokenResponse>() {

            @Override
            public void success(NewTokenResponse tokenResponse, Response raw) {
                if (getActivity() != null) {
                    // Any exception while starting the usher request is shown as a connection
                    // error rather than escaping the callback.
                    try {
                        getStreamLocations(channelName, tokenResponse.getToken(), tokenResponse.getSig());
                    } catch (Exception e) {
                        e.printStackTrace();
                        setError(getString(R.string.error_message_connection_problem));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    /**
     * Starts the chain: progress text, token, usher request, parsing, menu, then selectStream.
     */
    private void showChannel(String channelName) {
        showProgress(getString(R.string.looking_up_streams));
        getToken(channelName);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With mPlaying false the auto-hide task started by showUI leaves the controls up.
        mPlaying = false;
        showUI();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setError(getString(R.string.error_message_video_error));
        mPlaying = false;
        showUI();
        // Returning true reports the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Transparent background lets the video show; selectStream sets it black while loading.
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setBackgroundResource(android.R.color.transparent);
        mErrorContainer.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        mPlaying = true;
        // Playback starts here, once the player is prepared, and the controls are hidden.
        mp.start();
        hideUI();
    }

    /**
     * Rebuilds the quality menu with ids and order 1, 2, 3 and so on in parse order; keys Source,
     * High, Medium get ids 1, 2 and 3.
     */
    private void onPlaylistsLoaded() {
        mQualityMenu.clear();
        int i = 1;
        for (String key : mPlaylistKeys) {
            MenuItem item = mQualityMenu.add(GROUP_QUALITY, i, i, key);
            item.setCheckable(true);
            i++;
        }
        mQualityMenu.setGroupCheckable(GROUP_QUALITY, true, true);
        // Null tells selectStream to use the saved quality preference.
        selectStream(null);
    }

    private void selectStream(String name) {
        if (getActivity() != null) {
            if (name == null) {
                name = PreferenceWrapper.getQuality(mContext);
            }

            // in case user previously given preference is not available
            if (!mPlaylists.containsKey(name) && mPlaylistKeys.size() > 0) {
                // If the saved name is missing, Medium is preferred, else the first parsed name;
                // saved High with keys Source and Low gives Source. With no keys the name stays
                // unmatched, nothing loads and the progress view stays.
                if (mPlaylists.containsKey("Medium")) {
                    name = "Medium";
                } else {
                    name = mPlaylistKeys.get(0);
                }
            }

            // Choosing the quality already playing does nothing, nor does a playlist that names
            // no quality. onStop and refresh null mCurrentQuality so the same quality reloads
            // after a restart or a retry.
            if (mPlaylists.containsKey(name) && !name.equals(mCurrentQuality)) {
                // Saved so the next lookup picks the same quality first.
                PreferenceWrapper.setQuality(mContext, name);
                mCurrentQuality = name;
                showProgress(String.format(getString(R.string.loading_stream), name));

                // A view that already holds a player or was destroyed is replaced. Its listeners
                // are removed before destroy so late events cannot reach this fragment, and the
                // new view goes in at index 0, behind the container's other children.
                if (mVideoView.hasMediaPlayer() || mVideoView.isDestroyed()) {
                    mVideoView.setOnPreparedListener(null);
                    mVideoView.setOnErrorListener(null);
                    mVideoView.setOnCompletionListener(null);
                    mVideoView.setOnTouchListener(null);
                    mVideoView.destroy();

                    mRootContainer.removeView(mVideoView);
                    mVideoView = new WorkaroundVideoView(mContext);
                    mVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    mVideoView.setOnPreparedListener(this);
                    mVideoView.setOnErrorListener(this);
                    mVideoView.setOnCompletionListener(this);
                    mVideoView.setOnTouchListener(mVideoViewOnTouchListener);
                    mRootContainer.addView(mVideoView, 0);
                }

                mVideoView.setVisibility(View.VISIBLE);
                // Black background while loading; onPrepared switches it to transparent.
                mVideoView.setBackgroundResource(android.R.color.black);
                mVideoView.setVideoURI(Uri.parse(mPlaylists.get(name)));

                // Checks the item whose title matches; the exclusive group unchecks the others.
                for (int i = 0; i < mQualityMenu.size(); i++) {
                    MenuItem item = mQualityMenu.getItem(i);
                    if (item.getTitle().toString().equals(name))
                        item.setChecked(true);
                }
            }
        }
    }

    /**
     * A non-null message hides video and progress and shows the error; null hides the error and
     * shows the video again. isErrorMessageShown reads the same field.
     */
    public void setError(String message) {
        mErrorMessage = message;
        if (mErrorMessage != null) {
            mVideoView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.VISIBLE);
        } else {
            mErrorContainer.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
        }
        mErrorTextView.setText(mErrorMessage);
    }

    public boolean isErrorMessageShown() {
        return mErrorMessage != null;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    private void toggleUI() {
        if (mOverlay != null) {
            boolean overlayVisible = mOverlay.getVisibility() == View.VISIBLE;
            if (overlayVisible) {
                hideUI();
            } else {
                showUI();
            }
        }
    }

    /**
     * Needs the view to exist, since mOverlay is used without a null check; it cancels any pending
     * auto-hide and announces the hide on the bus.
     */
    public void hideUI() {
        mOverlay.setVisibility(View.GONE);
        CommunicationUtils.getBus().post(new PlayerUIHiddenEvent());
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Each call restarts the countdown, so the overlay hides 7 seconds after the last showUI while
     * playing.
     */
    public void showUI() {
        mOverlay.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, AUTOHIDE_UI_DELAY);
    }

    /**
     * Detaches the listeners and destroys the current video view; the host calls this when
     * playback should end.
     */
    public void finish() {
        if (mVideoView != null) {
            mVideoView.setOnPreparedListener(null);
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView.setOnTouchListener(null);
            mVideoView.destroy();
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Unlike the fullscreen button, this posts no bus event; it only stores the flag and updates
     * the icon.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;

        updateFullscreenButton();
    }

    /**
     * Makes the video surface take its size from the current layout, if the view exists.
     */
    public void initializeVideoResizing() {
        if( mVideoView != null ) {
            mVideoView.getHolder().setSizeFromLayout();
        }
    }
}
