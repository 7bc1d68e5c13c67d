package io.branch.referral.util;

/**
 * Stand-in for Branch's LinkProperties, under the one-letter setters the app's code uses: a(String)
 * sets the link's feature, b(String) its channel.
 */
public class LinkProperties {
    private String feature;
    private String channel;

    public LinkProperties a(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties b(String channel) {
        this.channel = channel;
        return this;
    }

    public String getFeature() {
        return feature;
    }

    public String getChannel() {
        return channel;
    }
}
