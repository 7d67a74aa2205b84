package at.brisabex.vortex.events;

/**
 * An event that signals a navigation action into the search view.
 */
public class ShowSearchEvent extends NavigationEvent {

}
