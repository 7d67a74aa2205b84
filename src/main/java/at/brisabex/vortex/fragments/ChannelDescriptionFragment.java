/*
 * Shows a stream's channel details (status title, game, viewer count, name, logo) with a follow
 * toggle, a chat button, a collapsible header and a login banner. The stream must be passed to
 * setStream before the view is created, because onViewCreated fills the views and installs the
 * listeners only once, when the stream is non-null. Between onStart and onStop this fragment and
 * its FollowManager are registered on the shared Otto bus. Follow, login and chat actions go out
 * as bus events, and follow updates and login events arrive the same way.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.LoginActivity;
import at.brisabex.vortex.events.FollowChannelEvent;
import at.brisabex.vortex.events.FollowUpdatedEvent;
import at.brisabex.vortex.events.LoginExpiredEvent;
import at.brisabex.vortex.events.LoginNeededEvent;
import at.brisabex.vortex.events.ShowChatEvent;
import at.brisabex.vortex.events.ShowLoginEvent;
import at.brisabex.vortex.events.UnfollowChannelEvent;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.FollowManager;
import at.brisabex.vortex.utils.PreferenceWrapper;
import at.brisabex.vortex.widgets.RelativeTouchLayout;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChannelDescriptionFragment extends Fragment {
	private View mTitleCard;
	private View mChannelCard;
	private TextView mTitleTextView;
	private TextView mGameTextView;
	private TextView mViewersTextView;
	private TextView mChannelNameTextView;
	private ImageView mLogoImageView;
	private RelativeTouchLayout mExpandHeaderLayout;
	private ImageView mExpandImage;
	private View mCheckmark;
	private View mFollowContainer;
	private View mFollowView;
	private View mUnfollowView;
	private Button mLoginBannerButton;
	private TextView mLoginBannerTextView;
	private View mLoginBanner;
	private Button mShowChatButton;
	
	/**
	 * When this is null at onViewCreated, every channel view keeps its layout defaults and no
	 * follow, chat or collapse listener is installed.
	 */
	private Stream stream;
	
	private Context mContext;
	
	private FollowManager mFollowManager;
	
	/**
	 * collapsed only takes visual effect while collapsingEnabled is true, because
	 * updateExpandedState also checks the expand toggle, which is visible only when collapsing is
	 * enabled.
	 */
	private boolean collapsed;
	private boolean collapsingEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
		
		// Registered on the bus only between onStart and onStop, together with this fragment, so
		// it sees the follow events posted here only while the fragment is started.
		mFollowManager = new FollowManager(mContext);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_channel_description, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mShowChatButton = (Button) view.findViewById(R.id.show_chat_button);
		mTitleCard = view.findViewById(R.id.title_card);
		mChannelCard = view.findViewById(R.id.channel_card);
		mTitleTextView = (TextView) view.findViewById(R.id.title);
		mGameTextView = (TextView) view.findViewById(R.id.game);
		mViewersTextView = (TextView) view.findViewById(R.id.viewers);
		mChannelNameTextView = (TextView) view.findViewById(R.id.channel_name);
		mLogoImageView = (ImageView) view.findViewById(R.id.logo);
		// The title card acts as the collapse header only if the layout inflates it as a
		// RelativeTouchLayout; otherwise the field stays null and no collapse click listener is
		// set.
		mExpandHeaderLayout = (RelativeTouchLayout) ((mTitleCard instanceof RelativeTouchLayout) ? mTitleCard : null);
		mExpandImage = (ImageView) view.findViewById(R.id.expand_toggle);
		mCheckmark = view.findViewById(R.id.checkmark);
		mFollowContainer = view.findViewById(R.id.follow_container);
		mFollowView = view.findViewById(R.id.follow);
		mUnfollowView = view.findViewById(R.id.unfollow);
		mLoginBanner = view.findViewById(R.id.login_banner);
		mLoginBannerButton = (Button) view.findViewById(R.id.login_banner_button);
		mLoginBannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogin(new ShowLoginEvent());
			}
		});
		mLoginBannerTextView = (TextView) view.findViewById(R.id.login_banner_text);
		
		if(stream != null) {
			mFollowContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The visible button decides the action: updateFollowingState shows "follow"
					// only for unfollowed channels, so a click posts the opposite of the current
					// state, and the buttons switch only when a FollowUpdatedEvent comes back.
					if(mFollowView.getVisibility() == View.VISIBLE)
						CommunicationUtils.getBus().post(new FollowChannelEvent(stream.getChannel()));
					else
						CommunicationUtils.getBus().post(new UnfollowChannelEvent(stream.getChannel()));
				}
			});
			
			if(mShowChatButton != null)
				mShowChatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommunicationUtils.getBus().post(new ShowChatEvent());						
					}
				});
			
			updateFollowingState();
			
			if(TextUtils.isEmpty(stream.getChannel().getGame()))
				mGameTextView.setVisibility(View.GONE);
			else
				mGameTextView.setText(String.format("%s %s", getString(R.string.playing), stream.getChannel().getGame()));
			// %,d groups digits by the default locale, e.g. 12345 becomes "12,345" followed by the
			// viewers string.
			mViewersTextView.setText(String.format("%,d %s", stream.getViewers(), getString(R.string.viewers)));
			mChannelNameTextView.setText(stream.getChannel().getDisplayName());
			Picasso.with(mContext).load(stream.getChannel().getLogo()).into(mLogoImageView);
			if(mExpandHeaderLayout != null && mExpandImage != null)
				mExpandHeaderLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleCollapsed();
					}
				});
			
			updateExpandedState();
		}
	}
	
	private void updateTitleCard() {
		if(stream != null && mTitleCard != null) {
			if(!TextUtils.isEmpty(stream.getChannel().getStatus())) {
				mTitleTextView.setText(stream.getChannel().getStatus());
				mTitleCard.setVisibility(View.VISIBLE);
			} else {
				// With collapsing enabled, the card stays as the collapse header and shows the
				// display name; otherwise an empty status hides it.
				if(collapsingEnabled) {
					mTitleTextView.setText(stream.getChannel().getDisplayName());
					mTitleCard.setVisibility(View.VISIBLE);
				} else
					mTitleCard.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateExpandedState() {
		updateTitleCard();
		
		if(mExpandImage != null)
			mExpandImage.setVisibility(collapsingEnabled ? View.VISIBLE : View.GONE);
		// A stored collapsed flag with collapsing disabled still shows the full channel card,
		// because the toggle is hidden in that case.
		if(collapsed && mExpandImage != null && mExpandImage.getVisibility() == View.VISIBLE) {
			mChannelCard.setVisibility(View.GONE);
			mTitleTextView.setMaxLines(1);
			
			mExpandImage.setImageResource(R.drawable.ic_navigation_expand);
		} else {
			// Before the view exists every view field is null, so setCollapsed and
			// setCollapsingEnabled only store their flag and onViewCreated applies it through
			// updateExpandedState later.
			if (mChannelCard != null) {
				mChannelCard.setVisibility(View.VISIBLE);
				mTitleTextView.setMaxLines(2);
				if (mExpandImage != null)
					mExpandImage.setImageResource(R.drawable.ic_navigation_collapse);
			}
		}
	}
	
	public void toggleCollapsed() {
		setCollapsed(!collapsed);
	}
	
	private void updateFollowingState() {
		List<Long> followed = PreferenceWrapper.getFollowedChannels(mContext);
		// A channel counts as followed only when its id is in the stored list; a null list means
		// nothing is followed.
		if(followed != null && followed.contains(stream.getChannel().getId())) {
			mCheckmark.setVisibility(View.VISIBLE);
			
			mFollowView.setVisibility(View.GONE);
			mUnfollowView.setVisibility(View.VISIBLE);
		} else {
			mCheckmark.setVisibility(View.GONE);
			
			mFollowView.setVisibility(View.VISIBLE);
			mUnfollowView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		Bus bus = CommunicationUtils.getBus();
		bus.register(this);
		bus.register(mFollowManager);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Bus bus = CommunicationUtils.getBus();
		bus.unregister(this);
		bus.unregister(mFollowManager);
	}
	
	@Subscribe
	public void onFollowUpdated(FollowUpdatedEvent event) {
		updateFollowingState();
	}
	
	@Subscribe
	public void onLoginExpired(LoginExpiredEvent event) {
		showLoginBanner(R.string.error_message_your_authentication_expired);
	}
	
	@Subscribe
	public void onLoginNeeded(LoginNeededEvent event) {
		showLoginBanner(event.getMessageResourceId());
	}
	
	@Subscribe
	public void showLogin(ShowLoginEvent event) {
		hideLoginBanner();
		
		Intent intent = new Intent(mContext, LoginActivity.class);
		startActivity(intent);
	}
	
	private void showLoginBanner(int stringResourceId) {
		// The banner views are bound in onViewCreated, and events reach this method only while the
		// fragment is registered, which begins in onStart after the view has been created.
		mLoginBannerTextView.setText(stringResourceId);
		mLoginBanner.setVisibility(View.VISIBLE);
	}
	
	private void hideLoginBanner() {
		mLoginBanner.setVisibility(View.GONE);
	}
	
	public Stream getStream() {
		return stream;
	}

	public void setStream(Stream stream) {
		this.stream = stream;
	}
	
	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
		
		updateExpandedState();
	}

	public boolean isCollapsingEnabled() {
		return collapsingEnabled;
	}

	public void setCollapsingEnabled(boolean collapsingEnabled) {
		this.collapsingEnabled = collapsingEnabled;
		
		updateExpandedState();
	}
}
