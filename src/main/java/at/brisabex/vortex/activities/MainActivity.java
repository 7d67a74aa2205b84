/*
 * Runs the main screen: a navigation drawer of five rows beside one fragment container, with
 * screen changes driven by events on the shared bus. Each drawer row holds a prebuilt navigation
 * event that a click posts, and a @Subscribe handler here swaps in a new fragment and pushes a
 * named back stack entry. Those names are read back to choose the highlighted drawer row and to
 * pop the login screen once login ends. Login state appears through the login/logout menu items
 * and a banner.
 */
package at.brisabex.vortex.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.events.BaseEvent;
import at.brisabex.vortex.events.LoggedInEvent;
import at.brisabex.vortex.events.LoggedOutEvent;
import at.brisabex.vortex.events.LoginCancelledEvent;
import at.brisabex.vortex.events.LoginExpiredEvent;
import at.brisabex.vortex.events.LoginNeededEvent;
import at.brisabex.vortex.events.NavigationEvent;
import at.brisabex.vortex.events.ShowChannelEvent;
import at.brisabex.vortex.events.ShowFeaturedChannelsEvent;
import at.brisabex.vortex.events.ShowFollowedChannelsEvent;
import at.brisabex.vortex.events.ShowGameChannelsEvent;
import at.brisabex.vortex.events.ShowGamesEvent;
import at.brisabex.vortex.events.ShowLoginEvent;
import at.brisabex.vortex.events.ShowRecommendationsEvent;
import at.brisabex.vortex.events.ShowSearchEvent;
import at.brisabex.vortex.fragments.FeaturedChannelsFragment;
import at.brisabex.vortex.fragments.FeaturedFragment;
import at.brisabex.vortex.fragments.FollowedChannelsFragment;
import at.brisabex.vortex.fragments.GameChannelsFragment;
import at.brisabex.vortex.fragments.GameListFragment;
import at.brisabex.vortex.fragments.LoginFragment;
import at.brisabex.vortex.fragments.SearchFragment;
import at.brisabex.vortex.model.Feature;
import at.brisabex.vortex.model.GameSummary;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.FollowManager;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements
		IDrawerActivity, AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener {

	/**
	 * Back stack entry names. onLogin, onLoginCancelled and updateDrawerSelection compare the top
	 * entry with these, so renaming one changes which row is highlighted or which entry gets
	 * popped.
	 */
	private static final String BACKSTACK_LOGIN = "Login";
	private static final String BACKSTACK_FEATURED_CHANNELS = "FeaturedChannels";
	private static final String BACKSTACK_FOLLOWED_CHANNELS = "Followed";
	private static final String BACKSTACK_GAME = "Game";
	private static final String BACKSTACK_GAMES = "Games";
	private static final String BACKSTACK_SEARCH = "Search";
	private static final String TAG_LOGIN = "Login";
	/**
	 * Tag of the root featured fragment, which is added without a back stack entry, so clearing
	 * the stack brings it back.
	 */
	private static final String TAG_FEATURED = "Featured";
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private MenuItem mLoginMenu;
	private MenuItem mLogoutMenu;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Keys into each drawer row map: the SimpleAdapter binds the title to the row's text view, and
	 * the event is what a click posts.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_EVENT = "event";
	private ListAdapter mAdapter;
	private View mLoginBanner;
	private Button mLoginBannerButton;
	private TextView mLoginBannerTextView;
	/**
	 * Registered and unregistered on the bus at the same points as this activity.
	 */
	private FollowManager mFollowManager;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.app_name, /* "open drawer" description for accessibility */
		R.string.app_name /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(drawerToggle);

		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		mDrawerList.setOnItemClickListener(this);

		mLoginBanner = findViewById(R.id.login_banner);
		mLoginBannerButton = (Button) findViewById(R.id.login_banner_button);
		mLoginBannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogin(new ShowLoginEvent());
			}
		});
		mLoginBannerTextView = (TextView) findViewById(R.id.login_banner_text);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The root is created only when none was restored, so a recreated activity keeps the
		// restored fragment instead of replacing it with a fresh copy.
		Fragment fragment = getSupportFragmentManager()
				.findFragmentByTag(TAG_FEATURED);
		if (fragment == null) {
			fragment = new FeaturedFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, fragment, TAG_FEATURED)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.commit();
		}
		// The drawer rows must exist before updateDrawerSelection checks one of them.
		fillDrawerList();
		updateDrawerSelection();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		// onStart registers this manager on the bus, and onStart runs after onCreate, so the field
		// is set by then.
		mFollowManager = new FollowManager(this);
	}

	/**
	 * Builds five rows in a fixed order: recommendations 0, followed 1, recommended channels 2,
	 * games 3, search 4. updateDrawerSelection hard-codes these positions, so reordering rows
	 * needs the same change there. Each row keeps one event instance that every click on it posts
	 * again, so fields set on that instance in onItemClick remain for later clicks.
	 */
	private void fillDrawerList() {
		List<Map<String, ?>> myData = new ArrayList<Map<String, ?>>();

		{
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put(KEY_TITLE, getString(R.string.recommendations));
			NavigationEvent event = new ShowRecommendationsEvent();
			// Clear-stack makes a drawer choice replace the navigation history instead of stacking
			// on the current screen.
			event.setClearStack(true);
			temp.put(KEY_EVENT, event);
			myData.add(temp);
		}
		{
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put(KEY_TITLE, getString(R.string.followed_channels));
			NavigationEvent event = new ShowFollowedChannelsEvent();
			event.setClearStack(true);
			temp.put(KEY_EVENT, event);
			myData.add(temp);
		}
		{
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put(KEY_TITLE, getString(R.string.recommended_channels));
			NavigationEvent event = new ShowFeaturedChannelsEvent();
			event.setClearStack(true);
			temp.put(KEY_EVENT, event);
			myData.add(temp);
		}
		{
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put(KEY_TITLE, getString(R.string.games));
			NavigationEvent event = new ShowGamesEvent();
			event.setClearStack(true);
			temp.put(KEY_EVENT, event);
			myData.add(temp);
		}
		{
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put(KEY_TITLE, getString(R.string.search_streams));
			NavigationEvent event = new ShowSearchEvent();
			event.setClearStack(true);
			temp.put(KEY_EVENT, event);
			myData.add(temp);
		}
		mAdapter = new SimpleAdapter(this, myData, R.layout.list_item_drawer,
				new String[] { KEY_TITLE }, new int[] { R.id.text });
		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setTextFilterEnabled(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Events reach this activity and the follow manager only while it is started. The menu is
		// refreshed because login state may have changed while it was not listening.
		CommunicationUtils.getBus().register(this);
		CommunicationUtils.getBus().register(mFollowManager);
		updateLoginMenu();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommunicationUtils.getBus().unregister(this);
		CommunicationUtils.getBus().unregister(mFollowManager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// The menu items exist only from this point on. updateLoginMenu ignores earlier calls, so
		// it runs again here.
		mLoginMenu = menu.findItem(R.id.menu_login);
		mLogoutMenu = menu.findItem(R.id.menu_logout);
		updateLoginMenu();
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the toggle indicator match whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the tap first. If it does not handle it, home pops one back stack entry.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == android.R.id.home) {
			getSupportFragmentManager().popBackStack();
			return true;
		} else if (item.getItemId() == R.id.menu_login) {
			showLogin(new ShowLoginEvent());
			return true;
		} else if (item.getItemId() == R.id.menu_logout) {
			// Logout clears the stored user, the followed channels and all web cookies, then posts
			// LoggedOutEvent. Unlike the other branches, it does not return and falls through to
			// the superclass.
			PreferenceWrapper.setUser(this, null, null);
			PreferenceWrapper.setFollowedChannels(this, null);
			CookieManager.getInstance().removeAllCookie();
			CommunicationUtils.getBus().post(new LoggedOutEvent());
			updateLoginMenu();
		}

		return super.onOptionsItemSelected(item);
	}

	@Subscribe
	public void showGames(ShowGamesEvent event) {
		GameListFragment fragment = new GameListFragment();
		// The fragment gets its own copy of the list instead of the one the event holds, which
		// onItemClick may have taken from the featured fragment. A null list stays null.
		if (event.getGames() != null) {
			List<GameSummary> games = new ArrayList<GameSummary>(
					event.getGames());
			fragment.setGames(games);
		} else {
			fragment.setGames(null);
		}
		fragment.setRefreshTime(event.getRefreshTime());
		// The pop is queued before the replace below, so the new screen sits alone above the
		// featured root.
		if (event.isClearStack()) {
			clearBackStack();
		}
		// The Games entry name is what lets updateDrawerSelection highlight row 3.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(BACKSTACK_GAMES).commit();
	}

	@Subscribe
	public void showGameChannels(ShowGameChannelsEvent event) {
		GameChannelsFragment fragment = new GameChannelsFragment();
		fragment.setGame(event.getGame());
		if (event.isClearStack()) {
			clearBackStack();
		}
		// The Game entry name matches no drawer row, so updateDrawerSelection uses -1 while this
		// screen is on top.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(BACKSTACK_GAME).commit();
	}

	@Subscribe
	public void showFeaturedChannels(ShowFeaturedChannelsEvent event) {
		FeaturedChannelsFragment featuredChannelsFragment = new FeaturedChannelsFragment();
		// As in showGames, the list is copied when present and null is passed on unchanged.
		if (event.getFeatures() != null) {
			List<Feature> features = new ArrayList<Feature>(event.getFeatures());
			featuredChannelsFragment.setFeatures(features);
		} else {
			featuredChannelsFragment.setFeatures(null);
		}
		featuredChannelsFragment.setRefreshTime(event.getRefreshTime());
		if (event.isClearStack()) {
			clearBackStack();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, featuredChannelsFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(BACKSTACK_FEATURED_CHANNELS).commit();
	}

	@Subscribe
	public void showRecommendations(ShowRecommendationsEvent event) {
		clearBackStack();
	}

	@Subscribe
	public void showFollowedChannels(ShowFollowedChannelsEvent event) {
		FollowedChannelsFragment followedChannelsFragment = new FollowedChannelsFragment();
		if (event.isClearStack()) {
			clearBackStack();
		}
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, followedChannelsFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(BACKSTACK_FOLLOWED_CHANNELS).commit();
	}

	@Subscribe
	public void showChannel(ShowChannelEvent event) {
		Intent i = new Intent(this, PlayerActivity.class);
		// The stream travels as a Gson JSON string under the "stream" extra, so the receiving side
		// must turn that string back into a stream.
		i.putExtra("stream", GsonUtils.getInstance()
				.toJson(event.getStream()));
		startActivity(i);
	}

	@Subscribe
	public void showLogin(ShowLoginEvent event) {
		hideLoginBanner();
		LoginFragment loginFragment = new LoginFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, loginFragment, TAG_LOGIN)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(BACKSTACK_LOGIN).commit();
	}

	@Subscribe
	public void onLogin(LoggedInEvent event) {
		FragmentManager fm = getSupportFragmentManager();
		// A pop happens only when the top entry is Login. An empty stack, or a different screen
		// pushed after login, is left alone.
		if (fm.getBackStackEntryCount() > 0) {
			if (BACKSTACK_LOGIN.equals(fm.getBackStackEntryAt(
					fm.getBackStackEntryCount() - 1).getName())) {
				fm.popBackStack();
			}
		}
	}

	@Subscribe
	public void onLoginCancelled(LoginCancelledEvent event) {
		FragmentManager fm = getSupportFragmentManager();
		// Same check as onLogin, so a cancel leaves the stack alone unless login is on top.
		if (fm.getBackStackEntryCount() > 0) {
			if (BACKSTACK_LOGIN.equals(fm.getBackStackEntryAt(
					fm.getBackStackEntryCount() - 1).getName())) {
				fm.popBackStack();
			}
		}
	}

	@Subscribe
	public void showSearch(ShowSearchEvent event) {
		SearchFragment searchFragment = new SearchFragment();
		if (event.isClearStack()) {
			clearBackStack();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, searchFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(BACKSTACK_SEARCH).commit();
	}

	/**
	 * Passing null with INCLUSIVE pops every entry, leaving the featured root that was added
	 * without one. The pop is queued, not run at once.
	 */
	private void clearBackStack() {
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}

	@Subscribe
	public void onLoginExpired(LoginExpiredEvent event) {
		// The menu is refreshed from the stored user name before the banner shows a fixed expiry
		// message.
		updateLoginMenu();
		showLoginBanner(R.string.error_message_your_authentication_expired);
	}

	@Subscribe
	public void onLoginNeeded(LoginNeededEvent event) {
		// The event supplies which string resource the banner shows.
		showLoginBanner(event.getMessageResourceId());
	}

	private void showLoginBanner(int stringResourceId) {
		mLoginBannerTextView.setText(stringResourceId);
		mLoginBanner.setVisibility(View.VISIBLE);
	}

	private void hideLoginBanner() {
		mLoginBanner.setVisibility(View.GONE);
	}

	private void updateLoginMenu() {
		// Both items are null until onCreateOptionsMenu runs, so calls made earlier, as from
		// onStart, do nothing.
		if (mLoginMenu == null || mLogoutMenu == null) {
			return;
		}
		String userName = PreferenceWrapper.getUserName(this);
		// A missing or empty stored name counts as logged out.
		if (TextUtils.isEmpty(userName)) {
			mLoginMenu.setVisible(true);
			mLogoutMenu.setVisible(false);
		} else {
			mLoginMenu.setVisible(false);
			mLogoutMenu.setVisible(true);
		}
	}

	/* The click listener for ListView in the navigation drawer */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		mDrawerLayout.closeDrawer(mDrawerList);
		// Each adapter item is a row map built in fillDrawerList, so the event entry is always one
		// of the five NavigationEvents.
		BaseEvent event = (BaseEvent) ((Map) mAdapter.getItem(pos))
				.get(KEY_EVENT);
		FeaturedFragment ff = (FeaturedFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_FEATURED);
		// When the featured root exists, its loaded features or games and their refresh time are
		// copied into the event, so the next screen receives data that is already loaded. Other
		// event types pass through unchanged.
		if (ff != null) {
			if (event instanceof ShowFeaturedChannelsEvent) {
				ShowFeaturedChannelsEvent tempEvent = (ShowFeaturedChannelsEvent) event;
				tempEvent.setFeatures(ff.getFeatures());
				tempEvent.setRefreshTime(ff.getRefreshTime());
			} else if (event instanceof ShowGamesEvent) {
				ShowGamesEvent tempEvent = (ShowGamesEvent) event;
				tempEvent.setGames(ff.getGames());
				tempEvent.setRefreshTime(ff.getRefreshTime());
			}
		}
		// Posting instead of calling a handler directly routes the click through the same
		// @Subscribe method that other senders use.
		CommunicationUtils.getBus().post(event);
	}

	/**
	 * Maps the top back stack entry name to a drawer row. An empty stack gives row 0,
	 * FeaturedChannels 2, Games 3, Followed 1, Search 4. Any other name, such as Game or Login,
	 * leaves -1. Example: after choosing Games from the drawer the stack is [Games], so row 3 is
	 * checked.
	 */
	private void updateDrawerSelection() {
		int position = -1;
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() == 0) {
			position = 0;
		} else {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm
					.getBackStackEntryCount() - 1);
			if (BACKSTACK_FEATURED_CHANNELS.equals(entry.getName())) {
				position = 2;
			} else if (BACKSTACK_GAMES.equals(entry.getName())) {
				position = 3;
			} else if (BACKSTACK_FOLLOWED_CHANNELS.equals(entry.getName())) {
				position = 1;
			} else if (BACKSTACK_SEARCH.equals(entry.getName())) {
				position = 4;
			}
		}
		mDrawerList.setItemChecked(position, true);
		// Because this also runs on every back stack change, any navigation, including a back
		// press, shuts the drawer.
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void onBackStackChanged() {
		updateDrawerSelection();
	}

}
