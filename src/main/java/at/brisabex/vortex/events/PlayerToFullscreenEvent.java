package at.brisabex.vortex.events;

/**
 * An event used by components to signal the video player that it should switch to full screen mode.
 */
public class PlayerToFullscreenEvent extends BaseEvent {

}
