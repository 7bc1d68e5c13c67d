/*
 * Holds one cab search as plain fields, which ORMLite maps to columns through the @DatabaseField
 * annotations and Java serialization carries between screens. build fills only the pick-up point,
 * address and product type, so the destination stays null with coordinates of 0 until its setters
 * are called. toString turns the current field values into a JSON body and drops the keys for any
 * part that is unset.
 */
package com.jalrono.cabslib.search.models;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cab search: the pick-up point and address, an optional destination, and the product type.
 * Travels in Bundles and Intents; its fields are columns of the saved-search table, which extends
 * it through IntercityCabSearchRequest.
 */
public class CabSearchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "address")
    private String address;

    /**
     * Empty or null when no destination is chosen; the destination coordinates are then 0.
     */
    @DatabaseField(columnName = "destination_address")
    private String destinationAddress;

    @DatabaseField(columnName = "destination_latitude")
    private double destinationLatitude;

    @DatabaseField(columnName = "destination_longitude")
    private double destinationLongitude;

    @DatabaseField(columnName = "product_type")
    private ProductType productType;

    /**
     * ORMLite needs a no-argument constructor to create an instance before it fills the fields
     * from a table row.
     */
    public CabSearchRequest() {
    }

    /**
     * The destination is left unset here, so toString of a built request sends no destination keys
     * until setDestinationAddress is given a non-empty string.
     */
    public static CabSearchRequest build(double latitude, double longitude, String address,
            ProductType productType) {
        CabSearchRequest cabSearchRequest = new CabSearchRequest();
        cabSearchRequest.setLatitude(latitude);
        cabSearchRequest.setLongitude(longitude);
        cabSearchRequest.setAddress(address);
        cabSearchRequest.setProductType(productType);
        return cabSearchRequest;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public void setDestinationLatitude(double destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestinationLongitude(double destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    public ProductType getProductTypeEnum() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /**
     * The request as the JSON body of a search. The destination keys are sent only when a
     * destination address is set.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("address", getAddress());
            // An empty address counts the same as null, so destination coordinates are never sent
            // without an address, even if they were set.
            if (getDestinationAddress() != null && getDestinationAddress().length() > 0) {
                json.put("destinationAddress", getDestinationAddress());
                json.put("destinationLatitude", getDestinationLatitude());
                json.put("destinationLongitude", getDestinationLongitude());
            }
            // With no product type the key is left out, not sent as null.
            if (getProductTypeEnum() != null) {
                // Sends the value returned by the enum's getProductType, not the constant's name.
                json.put("productType", getProductTypeEnum().getProductType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
