package at.brisabex.vortex.events;

import java.util.List;

import at.brisabex.vortex.model.Feature;

/**
 * An event that signals a navigation action into the featured channels view. It may carry the
 * features already loaded and the time they were loaded, so the view starts with them.
 */
public class ShowFeaturedChannelsEvent extends NavigationEvent {

    private List<Feature> features;
    private long refreshTime;

    public ShowFeaturedChannelsEvent() {
    }

    public ShowFeaturedChannelsEvent(final List<Feature> features, final long refreshTime) {
        this.features = features;
        this.refreshTime = refreshTime;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(final List<Feature> features) {
        this.features = features;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(final long refreshTime) {
        this.refreshTime = refreshTime;
    }
}
