package com.jalrono.cabslib.search.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One city of the intercity network, identified by its server id (xid). Stored as a row when a
 * search that names it is saved: as its origin or destination, or as a via city of the saved
 * search it points back to. Cities are equal when their xid and name are, so the same city picked
 * twice is found in a list; via cities rebuilt from a booking carry a name but no xid.
 */
@DatabaseTable(tableName = "city_entity")
public class CityEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "xid")
    private long xid;

    @DatabaseField(columnName = "city")
    private String city;

    @DatabaseField(columnName = "state")
    private String state;

    @DatabaseField(columnName = "country")
    private String country;

    @DatabaseField(columnName = "latitude")
    private Double latitude;

    @DatabaseField(columnName = "longitude")
    private Double longitude;

    /**
     * The saved search this city is a via city of; null for an origin or a destination.
     */
    @DatabaseField(foreign = true, columnName = "saved_search_request_id")
    private SavedCabSearchRequest savedCabSearchRequest;

    /**
     * Which group of the city list the city came in. Not stored.
     */
    private boolean popular;

    private boolean other;

    public long getXid() {
        return xid;
    }

    public void setXid(long xid) {
        this.xid = xid;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Makes this city a via city of the given saved search, before it is stored.
     */
    public void setSavedCabSearchRequest(SavedCabSearchRequest savedCabSearchRequest) {
        this.savedCabSearchRequest = savedCabSearchRequest;
    }

    public boolean isPopular() {
        return popular;
    }

    public void setPopular(boolean popular) {
        this.popular = popular;
    }

    public boolean isOther() {
        return other;
    }

    public void setOther(boolean other) {
        this.other = other;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CityEntity that = (CityEntity) o;

        if (xid != that.xid) return false;
        return city != null ? city.equals(that.city) : that.city == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (xid ^ (xid >>> 32));
        result = 31 * result + (city != null ? city.hashCode() : 0);
        return result;
    }
}
