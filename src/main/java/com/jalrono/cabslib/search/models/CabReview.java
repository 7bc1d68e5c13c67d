/*
 * Holds one review of a cab provider's product. It stores the provider and product ids, four
 * integer scores and an optional free-text comment, all reached through plain getters and setters.
 * Because it is Serializable, these fields are written out together as one object.
 */
package com.jalrono.cabslib.search.models;

import java.io.Serializable;

public class CabReview implements Serializable {

    private static final long serialVersionUID = -7398950629718606020L;

    private long providerId;
    private int productId;
    private String reviewComments;
    /**
     * The four scores are stored exactly as given and nothing here checks a range, so a 0 may be a
     * real score or one that was never set.
     */
    private int cleanliness;
    private int car;
    private int driver;
    private int punctuality;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    /**
     * Sets everything except the comment, which stays null until setReviewComments is called.
     */
    public CabReview(long providerId, int productId, int cleanliness, int car, int driver, int punctuality) {
        this.providerId = providerId;
        this.productId = productId;
        this.cleanliness = cleanliness;
        this.car = car;
        this.driver = driver;
        this.punctuality = punctuality;
    }

    /**
     * Leaves the ids and scores at 0 and the comment null until the setters fill them.
     */
    public CabReview() {
        super();
    }

    public long getProviderId() {
        return providerId;
    }

    public void setProviderId(long providerId) {
        this.providerId = providerId;
    }

    public int getCleanliness() {
        return cleanliness;
    }

    public void setCleanliness(int cleanliness) {
        this.cleanliness = cleanliness;
    }

    public int getCar() {
        return car;
    }

    public void setCar(int car) {
        this.car = car;
    }

    public int getDriver() {
        return driver;
    }

    public void setDriver(int driver) {
        this.driver = driver;
    }

    public int getPunctuality() {
        return punctuality;
    }

    public void setPunctuality(int punctuality) {
        this.punctuality = punctuality;
    }

    public String getReviewComments() {
        return reviewComments;
    }

    public void setReviewComments(String reviewComments) {
        this.reviewComments = reviewComments;
    }

}
