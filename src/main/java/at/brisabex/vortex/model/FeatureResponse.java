/*
 * Gson target for the featured-streams call; its featured field receives the returned Feature
 * entries.
 */
package at.brisabex.vortex.model;

import java.util.List;

public class FeatureResponse {
    private List<Feature> featured;

    public List<Feature> getFeatured()
    {
        return featured;
    }

    public void setFeatured(List<Feature> featured)
    {
        this.featured = featured;
    }
}
