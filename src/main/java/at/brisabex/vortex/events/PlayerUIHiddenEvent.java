package at.brisabex.vortex.events;

/**
 * An event used by the video player to signal components reacting to that event that the player
 * controls have been hidden.
 */
public class PlayerUIHiddenEvent extends BaseEvent {

}
