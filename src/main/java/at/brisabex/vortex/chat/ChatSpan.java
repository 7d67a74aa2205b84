package at.brisabex.vortex.chat;

import android.content.Context;
import android.view.View;

/**
 * A span of a chat message, from start (inclusive) to end (exclusive), that makes the real
 * Android span when the message is shown.
 */
public abstract class ChatSpan {

	private int start;
	private int end;

	public ChatSpan(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public abstract Object getRealSpan(View view, Context context);

}
