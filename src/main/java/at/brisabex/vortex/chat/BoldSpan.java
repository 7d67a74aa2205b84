/*
 * A chat span over a character range that renders as bold text through an Android StyleSpan.
 */
package at.brisabex.vortex.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

public class BoldSpan extends ChatSpan {

	public BoldSpan(int start, int end) {
		super(start, end);
	}

	@Override
	public Object getRealSpan(View view, Context context) {
		return new StyleSpan(Typeface.BOLD);
	}

}
