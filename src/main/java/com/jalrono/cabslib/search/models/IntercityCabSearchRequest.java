/*
 * Describes an intercity cab search: the pickup point and address from the parent request, plus
 * origin, destination, optional via cities, a departure date and an optional return date, mapped
 * to columns through ORMLite annotations. build turns a Booking into such a request, toString
 * turns one into a JSON string, and both go through the same setters. Via cities live in two
 * fields: setViaCities writes both, while getViaCities and toString read the ORMLite collection
 * first, so that collection wins once it is present.
 */
package com.jalrono.cabslib.search.models;

import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.lib.utils.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntercityCabSearchRequest extends CabSearchRequest {

    /**
     * foreignAutoCreate saves a new CityEntity along with this row, and foreignAutoRefresh loads
     * the full city when this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private CityEntity destinationCity;

    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private CityEntity originCity;

    /**
     * Has no column, so via cities read back from the database arrive only through cityEntities.
     */
    private List<CityEntity> viaCities;

    @DatabaseField(columnName = "departure_date", canBeNull = false)
    private Date departureDate;

    @DatabaseField(columnName = "return_date")
    private Date returnDate;

    /**
     * Loaded eagerly with the row, and it also receives whatever list setViaCities is given.
     */
    @ForeignCollectionField(eager = true)
    Collection<CityEntity> cityEntities;

    public IntercityCabSearchRequest() {
        super();
    }

    public CityEntity getDestinationCity() {
        return destinationCity;
    }

    public void setDestinationCity(CityEntity destinationCity) {
        this.destinationCity = destinationCity;
    }

    public CityEntity getOriginCity() {
        return originCity;
    }

    public void setOriginCity(CityEntity originCity) {
        this.originCity = originCity;
    }

    /**
     * When cityEntities is set, returns a fresh ArrayList copy, so edits to the result do not
     * reach the stored collection; otherwise returns the viaCities list itself.
     */
    public List<CityEntity> getViaCities() {
        if (cityEntities != null) {
            return new ArrayList<CityEntity>(cityEntities);
        }
        return viaCities;
    }

    /**
     * Both fields get the same list, so a later getViaCities returns a copy of it and toString
     * includes it.
     */
    public void setViaCities(List<CityEntity> viaCities) {
        this.viaCities = viaCities;
        this.setCityEntities(viaCities);
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(Date departureDate) {
        this.departureDate = departureDate;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public Collection<CityEntity> getCityEntities() {
        return cityEntities;
    }

    public void setCityEntities(Collection<CityEntity> cityEntities) {
        this.cityEntities = cityEntities;
    }

    @Override
    public String toString() {
        // Origin and destination always appear, as empty objects when unset, while returnDate and
        // the via list appear only when present.
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("address", getAddress());
            // departureDate must be set before toString is called, matching its non-null column,
            // and it is written as epoch milliseconds.
            json.put("departureDate", getDepartureDate().getTime());
            if (getReturnDate() != null) {
                json.put("returnDate", getReturnDate().getTime());
            }
            json.put("productType", getProductTypeEnum().getProductType());

            JSONObject originCityJson = new JSONObject();
            CityEntity originCityEntity = getOriginCity();
            if (originCityEntity != null) {
                originCityJson.put("xId", originCityEntity.getXid());
                originCityJson.put("cityName", originCityEntity.getCity());
                originCityJson.put("state",originCityEntity.getState());
            }
            json.put("originCity", originCityJson);

            JSONObject destinationCityJson = new JSONObject();
            CityEntity destinationCityEntity = getDestinationCity();
            if (destinationCityEntity != null) {
                destinationCityJson.put("xId", destinationCityEntity.getXid());
                destinationCityJson.put("cityName", destinationCityEntity.getCity());
                destinationCityJson.put("state", destinationCityEntity.getState());
            }
            json.put("destinationCity", destinationCityJson);

            // Via cities carry only xId and cityName under the "viaCites" key, while origin and
            // destination also carry state.
            if (getCityEntities() != null && getCityEntities().size() > 0) {
                JSONArray viaCities = new JSONArray();
                for (CityEntity viaCityEntity : getCityEntities()) {
                    JSONObject viaCityObj = new JSONObject();
                    viaCityObj.put("xId", viaCityEntity.getXid());
                    viaCityObj.put("cityName", viaCityEntity.getCity());
                    viaCities.put(viaCityObj);
                }
                json.put("viaCites", viaCities);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Copies a Booking into a new request; a booking with no drop date or via cities leaves those
     * fields unset.
     */
    public static IntercityCabSearchRequest build(Booking booking) {
        IntercityCabSearchRequest intercityCabSearchRequest = new IntercityCabSearchRequest();
        // Index 0 is longitude and index 1 is latitude. Without a pickup location both stay at
        // their defaults.
        if (booking.getPickUpLocation() != null) {
            intercityCabSearchRequest.setLatitude(booking.getPickUpLocation()[1]);
            intercityCabSearchRequest.setLongitude(booking.getPickUpLocation()[0]);
        }
        intercityCabSearchRequest.setAddress(booking.getPickupAddress());
        intercityCabSearchRequest.setProductType(booking.getProductType());
        // The booking date and drop date are handed to Date as epoch milliseconds; only a non-null
        // drop date becomes the return date.
        intercityCabSearchRequest.setDepartureDate(new Date(booking.getBookingDate()));
        if (booking.getDropDate() != null) {
            intercityCabSearchRequest.setReturnDate(new Date(booking.getDropDate()));
        }

        CityEntity originCityEntity = new CityEntity();
        originCityEntity.setXid(booking.getOriginCityId());
        // When the booking has no origin city name, the pickup address stands in, so an empty
        // origin name with pickup address text A gives an origin city named A.
        if (StringUtils.isNotEmpty(booking.getOriginCity())) {
            originCityEntity.setCity(booking.getOriginCity());
        } else {
            originCityEntity.setCity(booking.getPickupAddress());
        }
        intercityCabSearchRequest.setOriginCity(originCityEntity);

        CityEntity destinationCityEntity = new CityEntity();
        destinationCityEntity.setXid(booking.getDestinationCityId());
        // The drop location is laid out like the pickup location.
        if (booking.getDropLocation() != null) {
            destinationCityEntity.setLatitude(booking.getDropLocation()[1]);
            destinationCityEntity.setLongitude(booking.getDropLocation()[0]);
        }
        // The destination uses the same fallback, taking the drop address.
        if (StringUtils.isNotEmpty(booking.getDestinationCity())) {
            destinationCityEntity.setCity(booking.getDestinationCity());
        } else {
            destinationCityEntity.setCity(booking.getDropAddress());
        }
        intercityCabSearchRequest.setDestinationCity(destinationCityEntity);

        // Each via city becomes a CityEntity with only its name, with no id or coordinates. A null
        // list leaves both via fields unset, and an empty list sets both to an empty list.
        if (booking.getViaCities() != null) {
            List<CityEntity> viaCityEntityList = new ArrayList<CityEntity>(booking.getViaCities().size());
            for (String viaCity : booking.getViaCities()) {
                CityEntity viaCityEntity = new CityEntity();
                viaCityEntity.setCity(viaCity);
                viaCityEntityList.add(viaCityEntity);
            }
            intercityCabSearchRequest.setViaCities(viaCityEntityList);
        }
        return intercityCabSearchRequest;

    }

}
