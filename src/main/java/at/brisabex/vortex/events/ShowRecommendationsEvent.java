package at.brisabex.vortex.events;

/**
 * An event that signals a navigation action into the recommendations view.
 */
public class ShowRecommendationsEvent extends NavigationEvent {

}
