package at.brisabex.vortex.events;

/**
 * An event used by components to signal the video player that it should switch back from full screen mode.
 */
public class PlayerRevertFullscreenEvent extends BaseEvent {

}
