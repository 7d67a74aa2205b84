/*
 * Shows a stream in three fragments (player, channel description, chat) and arranges their
 * containers by orientation, by whether the device keeps the chat in a sidebar, by the fullscreen
 * flag and by the chat toggle. The Stream arrives as Gson JSON from the intent or from saved
 * state, and onCreate hands it to the fragments before they are added. While the activity is
 * started it listens on the Otto bus. Its handlers flip mShowChat or mFullscreen and then call
 * updateLayout, which rebuilds every container's layout params. A ChatHandler is created in
 * onStart and after an in-place login, and it is stopped in onStop.
 */
package at.brisabex.vortex.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import at.brisabex.vortex.R;
import at.brisabex.vortex.chat.ChatHandler;
import at.brisabex.vortex.events.ChatLoginRequestedEvent;
import at.brisabex.vortex.events.LoggedInEvent;
import at.brisabex.vortex.events.LoginCancelledEvent;
import at.brisabex.vortex.events.PlayerRevertFullscreenEvent;
import at.brisabex.vortex.events.PlayerToFullscreenEvent;
import at.brisabex.vortex.events.PlayerUIHiddenEvent;
import at.brisabex.vortex.events.ShowChatEvent;
import at.brisabex.vortex.fragments.ChannelDescriptionFragment;
import at.brisabex.vortex.fragments.ChatFragment;
import at.brisabex.vortex.fragments.LoginFragment;
import at.brisabex.vortex.fragments.PlayerFragment;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.widgets.AspectRatioFrameLayout;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class PlayerActivity extends ActionBarActivity {

    /**
     * The caller puts the Stream JSON under this key, but onCreate reads the intent with
     * STATE_STREAM. Both hold "stream", so the two values must stay equal.
     */
    public static final String EXTRA_STREAM = "stream";
    private static final String TAG_CHANNEL_DESCRIPTION = "channel_description";
    private static final String TAG_CHAT = "chat";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_LOGIN = "Login";
    /**
     * onLogin and onLoginCancelled compare the top back stack entry's name with this value to tell
     * whether the in-place login is showing.
     */
    private static final String BACKSTACK_LOGIN = "Login";
    private static final String STATE_SHOW_CHAT = "show_chat";
    private static final String STATE_STREAM = "stream";

    private PlayerFragment mPlayerFragment;
    private ChatFragment mChatFragment;
    private FrameLayout mChatFragmentContainer;
    private ChannelDescriptionFragment mDescriptionFragment;
    private FrameLayout mDescriptionFragmentContainer;
    private AspectRatioFrameLayout mPlayerFragmentContainer;
    /**
     * Refreshed in onCreate, onStart and onConfigurationChanged, so updateLayout always sees the
     * current orientation.
     */
    private boolean mLandscape;
    /**
     * Only the non-sidebar, portrait branch of updateLayout reads this, to choose between chat and
     * description below the player. It survives recreation through STATE_SHOW_CHAT.
     */
    private boolean mShowChat;
    /**
     * Set by PlayerToFullscreenEvent and cleared by back or PlayerRevertFullscreenEvent. When
     * true, its branch in updateLayout wins over every other case.
     */
    private boolean mFullscreen;
    private Stream mStream;
    /**
     * Resource switch: true places LoginFragment in the chat container, false starts LoginActivity
     * instead.
     */
    private boolean mChatLoginFragment;
    private View mRootView;
    /**
     * Last value of isFullscreenRequested seen by the system UI listener. It lets the listener
     * detect the change from hidden system bars back to visible ones.
     */
    private boolean mFullscreenActive;

    private ChatHandler mChatHandler;
    private boolean mChatSidebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // see if the chat is shown in a sidebar on this device
        mChatSidebar = getResources().getBoolean(R.bool.chat_sidebar);
        mChatLoginFragment = getResources().getBoolean(R.bool.chat_login_fragment);
        mLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Inflated without a parent and kept so that system UI flags and the visibility listener
        // can be applied to the same root view.
        mRootView = getLayoutInflater().inflate(R.layout.activity_player, null);

        mPlayerFragmentContainer = (AspectRatioFrameLayout) mRootView.findViewById(R.id.fragment_container);
        mChatFragmentContainer = (FrameLayout) mRootView.findViewById(R.id.fragment_container_side);
        mDescriptionFragmentContainer = (FrameLayout) mRootView.findViewById(R.id.fragment_container_bottom);

        setContentView(mRootView);

        Gson gson = GsonUtils.getInstance();
        // restore the stream and chat state, or read the stream from the intent
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_STREAM)) {
                mStream = gson.fromJson(savedInstanceState.getString(STATE_STREAM), Stream.class);
            }
            mShowChat = savedInstanceState.getBoolean(STATE_SHOW_CHAT, false);
        } else {
            // A fresh start needs the stream JSON in the intent extras. Without any extras,
            // getExtras() returns null and this line throws.
            mStream = gson.fromJson(getIntent().getExtras().getString(STATE_STREAM), Stream.class);
        }
        // No animation on the first layout. mPlayerFragment is still null here, so updateLayout
        // skips initializeVideoResizing.
        updateLayout(false);

        getSupportActionBar().hide();

        FragmentManager manager = getSupportFragmentManager();
        // Check if the fragment is already initialized
        mPlayerFragment = (PlayerFragment) manager.findFragmentByTag(TAG_PLAYER);
        if (mPlayerFragment == null) {
            // create it
            mPlayerFragment = new PlayerFragment();
            mPlayerFragment.setStream(mStream);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mPlayerFragment, TAG_PLAYER).commit();
        } else {
            mPlayerFragment.setStream(mStream);
        }

        mDescriptionFragment =
                (ChannelDescriptionFragment) manager.findFragmentByTag(TAG_CHANNEL_DESCRIPTION);
        if (mDescriptionFragment == null) {
            // create it
            mDescriptionFragment = new ChannelDescriptionFragment();
            mDescriptionFragment.setStream(mStream);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_bottom, mDescriptionFragment,
                            TAG_CHANNEL_DESCRIPTION).commit();
            // The resource default for collapsing applies only to a newly created description
            // fragment.
            mDescriptionFragment.setCollapsed(getResources().getBoolean(R.bool.channel_description_collapsed));
        } else {
            mDescriptionFragment.setStream(mStream);
        }
        // Collapsing is allowed only in portrait. The sidebar branch of updateLayout repeats this
        // whenever the layout changes.
        mDescriptionFragment.setCollapsingEnabled(!mLandscape);

        mChatFragment = (ChatFragment) manager.findFragmentByTag(TAG_CHAT);
        if (mChatFragment == null) {
            // create it
            mChatFragment = new ChatFragment();
            // mChatHandler is still null at this point, because startChat runs in onStart. The
            // fragment gets its working handler there.
            mChatFragment.setHandler(mChatHandler);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_side, mChatFragment, TAG_CHAT).commit();
        } else {
            mChatFragment.setHandler(mChatHandler);
        }

        mRootView.setOnSystemUiVisibilityChangeListener(new View
                .OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Exact flag comparison: when the bars reappear after requestFullscreen had hidden
                // them, the player UI is shown again. A change between two non-fullscreen states
                // does nothing.
                boolean isFullscreen = isFullscreenRequested();
                if (mFullscreenActive && !isFullscreen) {
                    mPlayerFragment.showUI();
                }
                mFullscreenActive = isFullscreen;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stream is stored as JSON and skipped when null. onCreate reads it back only if the
        // key is present.
        Gson gson = GsonUtils.getInstance();

        if (mStream != null) {
            outState.putString(STATE_STREAM, gson.toJson(mStream));
        }
        outState.putBoolean(STATE_SHOW_CHAT, mShowChat);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        if (mFullscreen) {
            mFullscreen = false;
            updateLayout(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (mPlayerFragment != null) {
                mPlayerFragment.setFullscreen(false);
            }
        } else if (!mChatSidebar && mShowChat) {
            mShowChat = false;
            // With mShowChat false the reveal branch is skipped, so going back to the description
            // is not animated.
            updateLayout(true);
        } else {
            if (mPlayerFragment != null) {
                mPlayerFragment.finish();
            }
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        // The bus is registered only between onStart and onStop, so no event handler here runs
        // while the activity is stopped.
        super.onStart();
        mLandscape = (getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE);
        startChat();
        CommunicationUtils.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregistering first keeps events from reaching the handlers while the chat and player
        // are being shut down.
        super.onStop();
        CommunicationUtils.getBus().unregister(this);
        stopChat();
        if (mPlayerFragment != null) {
            mPlayerFragment.finish();
        }
    }

    private void startChat() {
        // A chat that still runs stops first, such as the one that onStart started while the
        // in-place login was shown.
        stopChat();
        // Needs a non-null mStream with a channel; the channel name selects the chat.
        mChatHandler = new ChatHandler(this, mStream.getChannel().getName());
        mChatHandler.start();
        if (mChatFragment != null) {
            mChatFragment.setHandler(mChatHandler);
            // updateState runs after setHandler so the fragment refreshes against the new handler.
            mChatFragment.updateState();
        }
    }

    private void stopChat() {
        // The handler reference is cleared, and the fragment detached from it, only when a chat
        // fragment exists.
        if (mChatHandler != null) {
            mChatHandler.stop();
        }
        if (mChatFragment != null) {
            mChatHandler = null;
            mChatFragment.setHandler(null);
        }
    }

    @Subscribe
    public void onChatLoginRequested(ChatLoginRequestedEvent event) {
        // The chat stops before LoginFragment replaces the chat fragment in the side container.
        // The named back stack entry lets a later pop bring the chat fragment back.
        if (mChatLoginFragment) {
            stopChat();
            LoginFragment fragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_side, fragment, TAG_LOGIN)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(BACKSTACK_LOGIN)
                    .commit();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Subscribe
    public void onLogin(LoggedInEvent event) {
        // Acts only when the top back stack entry is the in-place login, for example count 1 with
        // entry 0 named "Login". With LoginActivity no such entry exists and nothing happens here.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 &&
                BACKSTACK_LOGIN.equals(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1)
                        .getName())) {
            // The pop is immediate so the chat fragment is back in place before startChat hands it
            // a new handler.
            fm.popBackStackImmediate();
            startChat();
        }
    }

    @Subscribe
    public void onLoginCancelled(LoginCancelledEvent event) {
        // Same handling as onLogin: if the in-place login is on top of the back stack it is popped
        // and the chat restarts.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 &&
                BACKSTACK_LOGIN.equals(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1)
                        .getName())) {
            fm.popBackStackImmediate();
            startChat();
        }
    }

    @Subscribe
    public void onShowChat(ShowChatEvent event) {
        mShowChat = true;
        // animate is true so the circular reveal can play, on Lollipop and later, in the portrait
        // layout without a sidebar.
        updateLayout(true);
    }

    @Subscribe
    public void onPlayerUIHidden(PlayerUIHiddenEvent event) {
        // System bars are hidden only when the player covers the screen. On a sidebar device in
        // landscape, for example, isFillingScreen is false and the bars stay.
        if (isFillingScreen()) {
            requestFullscreen();
        }
    }

    @Subscribe
    public void onPlayerToFullscreen(PlayerToFullscreenEvent event) {
        // Only the layout changes here. The landscape lock follows in requestFullscreen once the
        // player UI hides.
        mFullscreen = true;
        updateLayout(false);
    }

    @Subscribe
    public void onPlayerRevertFullscreen(PlayerRevertFullscreenEvent event) {
        mFullscreen = false;
        updateLayout(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @SuppressLint("InlinedApi")
    private void requestFullscreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mRootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mRootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // Orientation is locked only in player fullscreen, not for plain landscape playback.
        if (mFullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @SuppressLint("InlinedApi")
    private void disableFullscreen() {
        // Clearing all flags makes the visibility listener see a non-fullscreen state. If
        // fullscreen was active, it then shows the player UI.
        mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRootView != null) {
            Log.d("PlayerAcvitiy",
                    String.format("onConfigurationChanged %s %s", mRootView.getWidth(), mRootView.getHeight()));
        }
        // Leaving landscape clears hidden system bars. Video resizing is set up before
        // updateLayout, which repeats it after the new params are applied.
        mLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (!mLandscape) {
            disableFullscreen();
        }
        if (mPlayerFragment != null) {
            mPlayerFragment.initializeVideoResizing();
        }
        updateLayout(false);
        // A playing stream gets its UI hidden again after the rotation.
        if (mPlayerFragment.isPlaying()) {
            mPlayerFragment.hideUI();
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isFullscreenRequested() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return mRootView.getSystemUiVisibility()
                    == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return mRootView.getSystemUiVisibility()
                    == (View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            return mRootView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
    }

    @SuppressLint("NewApi")
    private void updateLayout(boolean animate) {
        // with a chat sidebar: chat next to the player in landscape, below the description in portrait
        // without one in portrait: show either the chat or the description below the player
        if (mPlayerFragmentContainer != null) {
            if (mFullscreen) {
                mPlayerFragmentContainer.setAspectRatioEnabled(false);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mPlayerFragmentContainer.setLayoutParams(params);
                mDescriptionFragmentContainer.setVisibility(View.GONE);
                mChatFragmentContainer.setVisibility(View.GONE);
            } else if (mChatSidebar) {
                mChatFragmentContainer.setVisibility(View.VISIBLE);
                mDescriptionFragmentContainer.setVisibility(View.VISIBLE);
                if (mDescriptionFragment != null) {
                    mDescriptionFragment.setCollapsingEnabled(!mLandscape);
                }
                if (mLandscape) {
                    // description shown below the stream, left of the chat
                    mDescriptionFragmentContainer.setVisibility(View.VISIBLE);

                    // The chat gets a fixed width from the dimension resource and sits against the
                    // right edge. The player is LEFT_OF it, so, for example, a 1280 px screen with
                    // a 320 px sidebar leaves 960 px for the player.
                    LayoutParams params = new LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.playerSideBarWidth),
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mChatFragmentContainer.setLayoutParams(params);

                    mPlayerFragmentContainer.setAspectRatioEnabled(true);
                    params = new LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.LEFT_OF, mChatFragmentContainer.getId());
                    mPlayerFragmentContainer.setLayoutParams(params);

                    params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The description fills the space below the player and left of the chat.
                    params.addRule(RelativeLayout.BELOW, mPlayerFragmentContainer.getId());
                    params.addRule(RelativeLayout.LEFT_OF, mChatFragmentContainer.getId());
                    mDescriptionFragmentContainer.setLayoutParams(params);
                } else {
                    mPlayerFragmentContainer.setAspectRatioEnabled(true);

                    LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.
                            MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mPlayerFragmentContainer.setLayoutParams(params);

                    // Portrait on a sidebar device: the description wraps its content, and the
                    // chat fills whatever remains below it.
                    params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, mPlayerFragmentContainer.getId());
                    mDescriptionFragmentContainer.setLayoutParams(params);

                    params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.BELOW, mDescriptionFragmentContainer.getId());
                    mChatFragmentContainer.setLayoutParams(params);
                }
            } else if (mLandscape) {
                mPlayerFragmentContainer.setAspectRatioEnabled(false);

                LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.
                        MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mPlayerFragmentContainer.setLayoutParams(params);

                mDescriptionFragmentContainer.setVisibility(View.GONE);
                mChatFragmentContainer.setVisibility(View.GONE);
            } else {
                mPlayerFragmentContainer.setAspectRatioEnabled(true);

                LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.
                        MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mPlayerFragmentContainer.setLayoutParams(params);

                // show chat or channel description fragment?
                final View hideFragment;
                final View showFragment;
                if (mShowChat) {
                    hideFragment = mDescriptionFragmentContainer;
                    showFragment = mChatFragmentContainer;
                } else {
                    showFragment = mDescriptionFragmentContainer;
                    hideFragment = mChatFragmentContainer;
                }
                params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, mPlayerFragmentContainer.getId());
                showFragment.setLayoutParams(params);

                hideFragment.setVisibility(View.GONE);
                showFragment.setVisibility(View.INVISIBLE);
                if (mShowChat && animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Animate by revealing the chat fragment
                    // get the center for the clipping circle
                    int cx = (showFragment.getLeft() + showFragment.getRight()) / 2;
                    int cy = (showFragment.getTop() + showFragment.getBottom()) / 2;

                    // get the final radius for the clipping circle
                    Animator anim = ViewAnimationUtils.createCircularReveal(showFragment, cx, cy, 0, Math.max(showFragment.getWidth(), showFragment.getHeight()));
                    // Made visible after the animator is built and before it starts, so the clip
                    // circle controls what is drawn from the first frame.
                    showFragment.setVisibility(View.VISIBLE);
                    anim.start();
                    anim.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                } else {
                    showFragment.setVisibility(View.VISIBLE);
                }
            }
            // Runs after every branch so the player adapts its video sizing to the container's new
            // params.
            if (mPlayerFragment != null) {
                mPlayerFragment.initializeVideoResizing();
            }
        }
    }

    /**
     * True in landscape without a sidebar, or in player fullscreen. onPlayerUIHidden uses it to
     * decide whether to hide the system bars.
     */
    private boolean isFillingScreen() {
        return (mLandscape && !mChatSidebar) || mFullscreen;
    }

}
