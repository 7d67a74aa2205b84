/*
 * Marks a chat message range with a text color, which becomes an Android ForegroundColorSpan when
 * the message is shown.
 */
package at.brisabex.vortex.chat;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.view.View;

public class ColorSpan extends ChatSpan {

	private int color;

	public ColorSpan(int start, int end, int color) {
		super(start, end);
		this.color = color;
	}

	@Override
	public Object getRealSpan(View view, Context context) {
		return new ForegroundColorSpan(color);
	}

}
