/*
 * Exposes a host activity's drawer toggle and support action bar to callers.
 */
package at.brisabex.vortex.activities;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;

public interface IDrawerActivity {
	ActionBarDrawerToggle getDrawerToggle();
	ActionBar getSupportActionBar();
}
