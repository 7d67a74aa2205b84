/*
 * Holds one chat line's display text with the spans that style ranges of it; ChatHandler builds
 * these and posts them in events.
 */
package at.brisabex.vortex.chat;

import java.util.List;

public class ChatMessage {

	private String message;
	private List<ChatSpan> spans;

	public ChatMessage(String message, List<ChatSpan> spans) {
		setMessage(message);
		setSpans(spans);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<ChatSpan> getSpans() {
		return spans;
	}

	public void setSpans(List<ChatSpan> spans) {
		this.spans = spans;
	}
}
