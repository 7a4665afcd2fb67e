/*
 * Shows the launcher grid. onCreate wires a three-column RecyclerView to an adapter whose item
 * count, cell titles and click targets all come from one string array of fully qualified screen
 * class names, read through getParentClassNamesArray. A cell's text is looked up by position
 * through AppUtils.getActivityName, and a click starts the class at that same position by name.
 * The array's order therefore decides both what a cell shows and what it opens.
 */
package com.mivorio.dev430593.app476307;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid of the podcasts that R.array.activity_000_classes lists. A click starts
 * the chosen podcast's screen.
 */
public class Activity000 extends MivorioActivity {

	private static final int COLUMNS = 3;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		grid.setAdapter(new PodcastAdapter());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	protected void onToolbarSwatchReady(int background, int text) {
	}

	private void startPodcast(int position) {
		// The Intent is built from the array entry alone, so that entry must be the fully
		// qualified name of an activity in this package.
		startActivity(new Intent().setClassName(this, getParentClassNamesArray()[position]));
	}

	/** One cell per podcast, showing its title. */
	private final class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_000_item, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(AppUtils.getActivityName(Activity000.this, position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the click happens rather than captured at bind
					// time, so the click follows the cell if the adapter's items shift after
					// binding.
					startPodcast(holder.getAdapterPosition());
				}
			});
		}

		@Override
		public int getItemCount() {
			return getParentClassNamesArray().length;
		}
	}
}
