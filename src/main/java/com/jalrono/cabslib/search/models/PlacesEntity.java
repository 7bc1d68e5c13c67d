/*
 * Represents a saved place: a string id that is both the database key and the sole basis of
 * equality, coordinates, an address, an icon resource and a Type tag. It maps to a table through
 * ORMLite and can be made from an address and coordinates with build. It converts to and from a
 * JSON string keyed by the KEY_ constants. That JSON carries only the id, coordinates and address,
 * so icon and type are lost in a round trip.
 */
package com.jalrono.cabslib.search.models;

import com.jalrono.cabslib.R;
import com.jalrono.lib.utils.StringUtils;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesEntity implements Serializable {

    private static final long serialVersionUID = -6277580915529445606L;

    public enum Type {
        DEFAULT,
        HOME,
        WORK,
        SAVED_FOR_OFFLINE,
        OTHER;

        Type() {
        }
    }

    /**
     * Also serves as the column name of the type field.
     */
    public static final String TYPE = "type";
    public static final String KEY_PLACE_ID = "KEY_PLACE_ID";
    public static final String KEY_LATITUDE = "KEY_LATITUDE";
    public static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    public static final String KEY_ADDRESS = "KEY_ADDRESS";

    @DatabaseField(id = true, canBeNull = false, columnName = "id")
    private String placeId;

    @DatabaseField(canBeNull = false, columnName = "latitude")
    private Double latitude;

    @DatabaseField(canBeNull = false, columnName = "longitude")
    private Double longitude;

    @DatabaseField(canBeNull = false, columnName = "address")
    private String address;

    /**
     * A value of 0 means no icon was chosen; see getIcon.
     */
    @DatabaseField(canBeNull = false, columnName = "place_icon")
    private int icon;

    /**
     * New instances start as DEFAULT.
     */
    @DatabaseField(canBeNull = false, columnName = TYPE)
    private Type type = Type.DEFAULT;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the stored resource id, or the default location drawable when it is still 0.
     */
    public int getIcon() {
        if (icon == 0) {
            return R.drawable.ic_location;
        }
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Leaves placeId null, so equals and hashCode cannot be used on the result until an id is set.
     */
    public static PlacesEntity build(String address, Double latitude, Double longitude) {
        PlacesEntity placesEntity = new PlacesEntity();
        placesEntity.setAddress(address);
        placesEntity.setLatitude(latitude);
        placesEntity.setLongitude(longitude);
        return placesEntity;
    }

    /**
     * Two places are equal when their ids match, whatever their coordinates or address; hashCode
     * uses the same id, so hashed collections see the two consistently.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlacesEntity)) {
            return false;
        }
        PlacesEntity other = (PlacesEntity) obj;
        return this.getPlaceId().equals(other.getPlaceId());
    }

    @Override
    public int hashCode() {
        return this.getPlaceId().hashCode();
    }

    /**
     * Null input gives null. JSON that fails to parse, or a present key whose value has the wrong
     * type, also gives null after the stack trace is printed. Missing keys leave their fields
     * null, and type stays DEFAULT.
     */
    public static PlacesEntity convertJsonStringToPlacesEntity(String placeEntityJson) {
        if (placeEntityJson != null) {
            PlacesEntity placesEntity = new PlacesEntity();
            try {
                JSONObject jsonObject = new JSONObject(placeEntityJson);

                if (jsonObject.has(PlacesEntity.KEY_PLACE_ID)) {
                    placesEntity.setPlaceId(jsonObject.getString(PlacesEntity.KEY_PLACE_ID));
                }
                if (jsonObject.has(PlacesEntity.KEY_LATITUDE)) {
                    placesEntity.setLatitude(jsonObject.getDouble(PlacesEntity.KEY_LATITUDE));
                }
                if (jsonObject.has(PlacesEntity.KEY_LONGITUDE)) {
                    placesEntity.setLongitude(jsonObject.getDouble(PlacesEntity.KEY_LONGITUDE));
                }
                if (jsonObject.has(PlacesEntity.KEY_ADDRESS)) {
                    placesEntity.setAddress(jsonObject.getString(PlacesEntity.KEY_ADDRESS));
                }
                return placesEntity;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Writes only the parts that are set: an empty id or address and a null coordinate are left
     * out, so reading the string back restores them as null. For example, a place with an address
     * and both coordinates but no id gives three keys. Null input gives null.
     */
    public static String convertPlacesEntityToJsonString(PlacesEntity placesEntity) {
        if (placesEntity != null) {
            try {
                JSONObject jsonObject = new JSONObject();

                if (StringUtils.isNotEmpty(placesEntity.getPlaceId())) {
                    jsonObject.put(PlacesEntity.KEY_PLACE_ID, placesEntity.getPlaceId());
                }
                if (placesEntity.getLatitude() != null) {
                    jsonObject.put(PlacesEntity.KEY_LATITUDE, placesEntity.getLatitude());
                }
                if (placesEntity.getLongitude() != null) {
                    jsonObject.put(PlacesEntity.KEY_LONGITUDE, placesEntity.getLongitude());
                }
                if (StringUtils.isNotEmpty(placesEntity.getAddress())) {
                    jsonObject.put(PlacesEntity.KEY_ADDRESS, placesEntity.getAddress());
                }

                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}
