/*
 * Stores one intercity cab search as a row of the saved_search_request table through ORMLite,
 * keyed by a generated id and stamped with a unique, non-null search date. The copying
 * constructor, reached directly or through build, pulls each search field from a live request and
 * adds the date. Sorting a list of these with compareTo puts the newest search first, while equals
 * and hashCode match rows on id and date together.
 */
package com.jalrono.cabslib.search.models;

import android.support.annotation.Keep;

import com.jalrono.cabslib.login.provider.SavedCabSearchRequestIml;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = SavedCabSearchRequestIml.class, tableName = "saved_search_request")
@Keep
public class SavedCabSearchRequest extends IntercityCabSearchRequest implements Serializable, Comparable<SavedCabSearchRequest>
{

    /**
     * Unique at the table level, so a second save with an identical Date is rejected by the
     * database instead of making a new row.
     */
    @DatabaseField(columnName = "search_date", canBeNull = false, unique = true)
    private Date             searchDate;

    @DatabaseField(generatedId = true)
    private int              id;


    /**
     * ORMLite builds objects for rows it reads through this no-argument constructor, then fills
     * the fields.
     */
    public SavedCabSearchRequest()
    {

    }

    public SavedCabSearchRequest(IntercityCabSearchRequest intercityCabSearchRequest, Date searchDate)
    {

        setLongitude(intercityCabSearchRequest.getLongitude());
        setLatitude(intercityCabSearchRequest.getLatitude());
        setAddress(intercityCabSearchRequest.getAddress());
        setDepartureDate(intercityCabSearchRequest.getDepartureDate());
        setReturnDate(intercityCabSearchRequest.getReturnDate());
        setOriginCity(intercityCabSearchRequest.getOriginCity());
        setDestinationCity(intercityCabSearchRequest.getDestinationCity());
        setProductType(intercityCabSearchRequest.getProductTypeEnum());
        setViaCities(intercityCabSearchRequest.getViaCities());
        setCityEntities(intercityCabSearchRequest.getCityEntities());
        this.searchDate = searchDate;

    }

    public static SavedCabSearchRequest build(IntercityCabSearchRequest request, Date searchDate)
    {
        final SavedCabSearchRequest savedCabSearchRequest = new SavedCabSearchRequest(request, searchDate);
        return savedCabSearchRequest;
    }


    public Date getSearchDate()
    {
        return searchDate;
    }

    public void setSearchDate(Date searchDate)
    {
        this.searchDate = searchDate;
    }

    @Override
    public int compareTo(SavedCabSearchRequest another)
    {
        // Reversed against natural date order: if this search is at 10:00 and another at 09:00,
        // this returns -1, so the newer one sorts first. Both dates must be non-null.
        if (another.getSearchDate().before(searchDate)) {
            return -1;
        } else if (another.getSearchDate().after(searchDate)) {
            return +1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SavedCabSearchRequest request = (SavedCabSearchRequest) o;

        // An object not yet saved keeps id 0, so two unsaved copies with the same date count as
        // equal.
        if (id != request.id) return false;
        return searchDate.equals(request.searchDate);

    }

    @Override
    public int hashCode()
    {
        int result = id;

        result = 31 * result + searchDate.hashCode();
        return result;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
