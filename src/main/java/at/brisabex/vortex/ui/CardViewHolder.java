/*
 * Holds the views of one card so a recycled row can rebind new data without looking its views up
 * again; CardListAdapter keeps one per column in a row's holder list. Stream cards fill every
 * field, game cards leave moreOverflow and checkmark unset, and channel cards leave subTextView
 * unset.
 */
package at.brisabex.vortex.ui;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.brisabex.vortex.widgets.AspectRatioImageView;

public class CardViewHolder {
	private TextView textView;
	private TextView subTextView;
	/**
	 * getResourceID() on this view is part of the check that decides whether a card's image is
	 * reloaded.
	 */
	private AspectRatioImageView imageView;
	private ImageView checkmark;
	private ViewGroup cardContainer;
	private ImageView moreOverflow;
	
	public TextView getTextView() {
		return textView;
	}
	
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public TextView getSubTextView() {
		return subTextView;
	}
	
	public void setSubTextView(TextView subTextView) {
		this.subTextView = subTextView;
	}
	
	public AspectRatioImageView getImageView() {
		return imageView;
	}
	
	public void setImageView(AspectRatioImageView imageView) {
		this.imageView = imageView;
	}
	
	public ViewGroup getCardContainer() {
		return cardContainer;
	}

	
	public void setCardContainer(ViewGroup cardContainer) {
		this.cardContainer = cardContainer;
	}
	
	public ImageView getMoreOverflow() {
		return moreOverflow;
	}
	
	public void setMoreOverflow(ImageView moreOverflow) {
		this.moreOverflow = moreOverflow;
	}

	public ImageView getCheckmark() {
		return checkmark;
	}
	
	public void setCheckmark(ImageView checkmark) {
		this.checkmark = checkmark;
	}
}
