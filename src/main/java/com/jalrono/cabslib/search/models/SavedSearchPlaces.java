/*
 * Records a place the user searched for as a row of saved_search_places, copying address,
 * coordinates and place id from a given place and adding the search date, a favourite flag, an
 * icon resource and a type. build only wraps the copying constructor.
 */
package com.jalrono.cabslib.search.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = SavedSearchPlaces.TABLE_NAME)
public class SavedSearchPlaces extends PlacesEntity
{

	public static final String	TABLE_NAME	= "saved_search_places";

	/**
	 * Not null in the table, so a row needs a date before it is saved.
	 */
	@DatabaseField(canBeNull = false, columnName = "search_date")
	private java.util.Date		searchDate;

	@DatabaseField(canBeNull = false, columnName = "favourite")
	private boolean				favourite;

	public SavedSearchPlaces(PlacesEntity placesEntity,
			java.util.Date searchDate, boolean favourite, int drawableId,
			Type type)
	{
		setAddress(placesEntity.getAddress());
		setLatitude(placesEntity.getLatitude());
		setLongitude(placesEntity.getLongitude());
		setPlaceId(placesEntity.getPlaceId());
		setFavourite(favourite);
		setSearchDate(searchDate);
		setIcon(drawableId);
		setType(type);
	}

	/**
	 * Used by ORMLite to build objects for rows read from the table.
	 */
	public SavedSearchPlaces()
	{

	}

	public boolean isFavourite()
	{
		return favourite;
	}

	public void setFavourite(boolean favourite)
	{
		this.favourite = favourite;
	}

	public Date getSearchDate()
	{
		return searchDate;
	}

	public void setSearchDate(Date searchDate)
	{
		this.searchDate = searchDate;
	}

	public static SavedSearchPlaces build(PlacesEntity entity,
			java.util.Date searchDate, boolean favourite, int drawableId,
			Type type)
	{
		final SavedSearchPlaces savedCabSearchRequest = new SavedSearchPlaces(
				entity, searchDate, favourite, drawableId, type);
		return savedCabSearchRequest;
	}

}
