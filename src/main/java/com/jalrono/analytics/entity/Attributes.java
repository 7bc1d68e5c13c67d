/*
 * Mutable holder for a referrer plus campaign, medium, content and term strings. All start null
 * and each has a setter, but only the referrer can be read back.
 */
package com.jalrono.analytics.entity;

public final class Attributes {
    private String referrer;
    private String campaign;
    private String medium;
    private String content;
    private String term;

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
