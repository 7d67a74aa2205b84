package at.brisabex.vortex.events;

import at.brisabex.vortex.chat.ChatMessage;

/**
 * An event the chat manager will send to anyone listening to it for each message to show in the
 * chat.
 */
public class ChatMessageEvent extends BaseEvent {

    private ChatMessage message;

    public ChatMessageEvent(final ChatMessage message) {
        this.message = message;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
