/*
 * Base activity for the app's screens. onCreate lays out the content and wires up the toolbar,
 * which shows an Up button when isParentReachable() says so. onResume schedules onDelayedAdLoad
 * two seconds later and onPause cancels it, so the load runs only on a screen that stayed resumed
 * that long. Up navigation works out the parent from the class name and the parent class list,
 * relaunches the parent and finishes this screen.
 */
package com.mivorio.dev430593.app476307;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the layout through setContentView() and the toolbar;
 * the Up button leads to the parent found in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Delay before onDelayedAdLoad, so the screen's own content comes first. */
	private static final long AD_LOAD_DELAY_MS = 2000;

	/**
	 * Tells whether an activity has a parent to go up to: false for top-level activities.
	 */
	public static class ParentChecker {

		/**
		 * Delegates to getParentClassName, so reachability follows the same name-matching rules as
		 * Up navigation.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			return activity.getParentClassName() != null;
		}
	}

	protected Toolbar toolbar;

	/**
	 * A Handler made without a looper binds to the thread that creates the activity, which is the
	 * main thread, so delayedAdLoad runs there.
	 */
	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called by onCreate before anything looks up a view. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar is set up, with its background and text colours; -1 means no colour.
	 */
	protected abstract void onToolbarSwatchReady(int background, int text);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, or the toolbar lookup finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// Without a toolbar view in the layout, any action bar that the theme provides is kept
			// and still gets the Up setting below.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No artwork gives a swatch here, so the screens keep their theme colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logScreen(this, getActivityTitleForAnalytics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new wait is posted on every resume and onPause removes it. Pausing within the two
		// seconds cancels the load, and the next resume starts the wait over.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	/** Loads the screen's ads once it has been shown for a while. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends the screens' menu setup; the menu is shown when show is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only when the screen has a parent; otherwise the event falls through
		// to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			navigateUpToParent();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The parent to go up to: the launcher, whose classes the array lists, for a listed screen; the
	 * listed screen an episode screen's name starts with; null for a top-level activity.
	 */
	String getParentClassName() {
		String name = getClass().getName();
		// Example with candidate "a.b.Podcast12": the class "a.b.Podcast12" itself goes up to
		// Activity000, "a.b.Podcast12_Episode" goes up to "a.b.Podcast12", and an unlisted class
		// gets null. The first matching candidate wins, so the order of the array counts.
		for (String candidate : getParentClassNamesArray()) {
			if (name.equals(candidate)) {
				return Activity000.class.getName();
			}
			if (name.startsWith(candidate + "_")) {
				return candidate;
			}
		}
		return null;
	}

	private void navigateUpToParent() {
		Intent intent = new Intent().setClassName(this, getParentClassName());
		// CLEAR_TOP together with SINGLE_TOP reuses a parent already on the back stack and drops
		// the screens above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
