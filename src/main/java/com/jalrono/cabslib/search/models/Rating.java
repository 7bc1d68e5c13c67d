package com.jalrono.cabslib.search.models;

import java.io.Serializable;

/**
 * The Class Rating Model.
 */
public class Rating implements Serializable
{

    /**
     * Fixed serialization version. Changing it makes Rating objects serialized earlier fail to
     * deserialize.
     */
    private static final long   serialVersionUID     = -2715982921114297148L;

    /** The overall quality. */
    private double              overallQuality;

    /** The car quality. */
    private double              carQuality;

    /** The driver quality. */
    private double              driverQuality;

    /** The punctuality quality. */
    private double              punctualityQuality;

    /** The cleanliness quality. */

    private double              cleanlinessQuality;

    /**
     * Gets the overall quality rating.
     * 
     * @return the overall quality
     */
    public double getOverallQuality()
    {
        // Returns 0.0 when never set, so an unset rating cannot be told apart from a real zero.
        return overallQuality;
    }

    /**
     * Sets the overall quality rating.
     * 
     * @param overallQuality
     *            the new overall quality rating
     */
    public void setOverallQuality(double overallQuality)
    {
        // No range check is made: negative values and NaN are stored as given. The same holds for
        // every setter in this class.
        this.overallQuality = overallQuality;
    }

    /**
     * Gets the car quality rating.
     * 
     * @return the car quality rating.
     */
    public double getCarQuality()
    {
        return carQuality;
    }

    /**
     * Sets the car quality rating.
     * 
     * @param carQuality
     *            the new car quality rating
     */
    public void setCarQuality(double carQuality)
    {
        this.carQuality = carQuality;
    }

    /**
     * Gets the driver quality.
     * 
     * @return the driver quality.
     */
    public double getDriverQuality()
    {
        return driverQuality;
    }

    /**
     * Sets the driver quality.
     * 
     * @param driverQuality
     *            the new driver quality
     */
    public void setDriverQuality(double driverQuality)
    {
        this.driverQuality = driverQuality;
    }

    /**
     * Gets the punctuality quality.
     * 
     * @return the punctuality quality
     */

    public double getPunctualityQuality()
    {
        return punctualityQuality;
    }

    /**
     * Sets the punctuality quality rating.
     * 
     * @param punctualityQuality
     *            the new punctuality quality.
     */
    public void setPunctualityQuality(double punctualityQuality)
    {
        this.punctualityQuality = punctualityQuality;
    }

    /**
     * Gets the cleanliness quality.
     * 
     * @return the cleanliness quality.
     */

    public double getCleanlinessQuality()
    {
        return cleanlinessQuality;
    }

    /**
     * Sets the cleanliness quality rating.
     * 
     * @param cleanlinessQuality
     *            the new cleanliness quality.
     */
    public void setCleanlinessQuality(double cleanlinessQuality)
    {
        this.cleanlinessQuality = cleanlinessQuality;
    }

}
