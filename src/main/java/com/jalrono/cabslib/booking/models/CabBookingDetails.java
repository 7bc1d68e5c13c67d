/*
 * Gathers, in one static factory, the fields a fare-estimate request needs from a search and one
 * of its results; the getters only read them back, and nothing changes them after fromSearch.
 */
package com.jalrono.cabslib.booking.models;

import com.jalrono.cabslib.common.location.LatLngAddress;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;

/**
 * What a fare estimate of a chosen cab is asked for: the provider and cab type of the result, the
 * pick-up and drop of the search, and the seats chosen (position).
 */
public class CabBookingDetails {

    private ProductType productType;
    private LatLngAddress pickUpAddress;
    private LatLngAddress dropAddress;
    private String displayName;
    private String typeId;
    private int position;
    private int providerId;

    /**
     * The pick-up comes from the search's latitude, longitude and address, and the drop from its
     * destination ones, each wrapped in a new LatLngAddress. searchRequest, cabResult and the
     * result's provider must be non-null, or a NullPointerException is thrown. The provider id is
     * cast to int.
     */
    public static CabBookingDetails fromSearch(CabSearchRequest searchRequest, CabResult cabResult,
            int seats) {
        CabBookingDetails details = new CabBookingDetails();
        details.productType = searchRequest.getProductTypeEnum();
        details.pickUpAddress = new LatLngAddress(searchRequest.getLatitude(),
                searchRequest.getLongitude(), searchRequest.getAddress());
        details.dropAddress = new LatLngAddress(searchRequest.getDestinationLatitude(),
                searchRequest.getDestinationLongitude(), searchRequest.getDestinationAddress());
        details.displayName = cabResult.getDisplayName();
        details.typeId = cabResult.getTypeId();
        details.position = seats;
        details.providerId = (int) cabResult.getCabProvider().getCabProviderId();
        return details;
    }

    public ProductType getProductType() {
        return productType;
    }

    public LatLngAddress getPickUpAddress() {
        return pickUpAddress;
    }

    public LatLngAddress getDropAddress() {
        return dropAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTypeId() {
        return typeId;
    }

    public int getPosition() {
        return position;
    }

    public int getProviderId() {
        return providerId;
    }
}
