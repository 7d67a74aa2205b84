/*
 * Keeps the title and action text views of a header row so CardListAdapter can rebind a recycled
 * header without looking them up again.
 */
package at.brisabex.vortex.ui;

import android.widget.TextView;

public class HeaderViewHolder {
	private TextView titleTextView;
	private TextView actionTextView;

	public TextView getTitleTextView() {
		return titleTextView;
	}
	
	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}
	
	public TextView getActionTextView() {
		return actionTextView;
	}
	
	public void setActionTextView(TextView actionTextView) {
		this.actionTextView = actionTextView;
	}
}
