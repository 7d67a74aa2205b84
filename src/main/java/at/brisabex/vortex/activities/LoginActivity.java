/*
 * Hosts a single login fragment on its own screen and closes itself when the bus reports that
 * login finished or was cancelled. The fragment is added only when no fragment with the login tag
 * exists yet. The activity listens on the shared bus only between onStart and onStop. It has no
 * navigation drawer, so the up button just finishes it.
 */
package at.brisabex.vortex.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import at.brisabex.vortex.R;
import at.brisabex.vortex.events.LoggedInEvent;
import at.brisabex.vortex.events.LoginCancelledEvent;
import at.brisabex.vortex.fragments.LoginFragment;
import at.brisabex.vortex.utils.CommunicationUtils;

import com.squareup.otto.Subscribe;

public class LoginActivity extends ActionBarActivity implements IDrawerActivity {

	private static final String TAG_LOGIN = "login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		LoginFragment login = (LoginFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_LOGIN);
		// After a configuration change the fragment manager restores the tagged fragment, so
		// adding one again here would put a second copy into the container.
		if (login == null) {
			login = new LoginFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, login, TAG_LOGIN).commit();
		}

		// The up arrow is shown so the user has a way out of login; onOptionsItemSelected turns
		// that tap into finish().
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with onStop, so login events posted while this activity is
		// stopped do not reach it.
		CommunicationUtils.getBus().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommunicationUtils.getBus().unregister(this);
	}

	@Subscribe
	public void onLogin(LoggedInEvent event) {
		finish();
	}

	@Subscribe
	public void onLoginCancelled(LoginCancelledEvent event) {
		finish();
	}

	@Override
	public ActionBarDrawerToggle getDrawerToggle() {
		// Callers get null because this screen has no drawer to toggle.
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// If it's the up button, simply finish the activity
		if (item.getItemId() == android.R.id.home) {
			// Returning true marks the tap as handled, so the superclass never sees it.
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
