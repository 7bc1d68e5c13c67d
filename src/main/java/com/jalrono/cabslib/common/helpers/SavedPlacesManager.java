/*
 * Keeps the user's saved places in the local database through the ORMLite DAO for
 * SavedSearchPlaces, obtained from DatabaseHelper. saveFromJson is the bulk entry point: it parses
 * the server payload and passes home and work to replacePlace, which deletes every row of that
 * type before inserting. All other places go to savePlace. getHomePlace and getWorkPlace read the
 * typed rows back for CabUtils. SQL errors are printed and swallowed, so callers never get an
 * SQLException from these methods.
 */
package com.jalrono.cabslib.common.helpers;

import android.content.Context;

import com.jalrono.cabslib.login.provider.DatabaseHelper;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.models.PlacesEntity.Type;
import com.jalrono.cabslib.search.models.SavedSearchPlaces;
import com.jalrono.cabslib.search.models.UserPlacesInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Utilities for managing saved places
 */
public final class SavedPlacesManager {

	/**
	 * Parses the user places and saves the home, work and other places
	 */
	public static void saveFromJson(Context ctx, JSONObject userPlaces) {
		CabJsonParser jsonParser = new CabJsonParser();
		UserPlacesInfo userPlacesInfo = jsonParser.parseUserPlaces(userPlaces);
		// When parseUserPlaces returns null, nothing in the database changes.
		if(userPlacesInfo != null) {
			// Called even when home or work is null, which clears any stored place of that type.
			replacePlace(ctx, userPlacesInfo.getHome(), Type.HOME);
			replacePlace(ctx, userPlacesInfo.getWork(), Type.WORK);
			if (userPlacesInfo.getOther() != null) {
				// Other places are upserted without a delete first, so places stored earlier stay.
				for(PlacesEntity place : userPlacesInfo.getOther()) {
					savePlace(ctx, place);
				}
			}
		}
	}
	
	/**
	 * Save the place with type HOME or WORK, replacing any existing place of that type
	 */
	public static void replacePlace(Context ctx, PlacesEntity placesEntity, PlacesEntity.Type type) {
		if(ctx == null) return;
	
		Dao<SavedSearchPlaces, String> savedPlaces = DatabaseHelper.getInstance(ctx).getSavedSearchPlacesDao();

		try {
			DeleteBuilder<SavedSearchPlaces, String> deleteBuilder = savedPlaces.deleteBuilder();
			// Deletes every row whose type column equals the given type, even when placesEntity is
			// null.
			deleteBuilder.where().eq("type", type);
			PreparedDelete<SavedSearchPlaces> preparedDelete = deleteBuilder.prepare();
			savedPlaces.delete(preparedDelete);
			
			if (placesEntity != null) {
				// The new row takes its type from placesEntity.getType(), not from the type
				// argument, and is stamped with the current time.
				SavedSearchPlaces placesEntitySaved = SavedSearchPlaces.build(placesEntity, new Date(), true, placesEntity.getIcon(), placesEntity.getType());
				savedPlaces.createOrUpdate(placesEntitySaved);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes a place from the saved places
	 */
	public static void deletePlace(Context ctx, SavedSearchPlaces savedSearchPlaces) {
		if(ctx == null || savedSearchPlaces == null) return;
		try {
			// The DAO deletes the row that matches this object's id; a null context or place
			// returns before this line.
			DatabaseHelper.getInstance(ctx).getSavedSearchPlacesDao().delete(savedSearchPlaces);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private static void savePlace(Context ctx, PlacesEntity placesEntity) {
		if(placesEntity == null || ctx == null) return;
		Dao<SavedSearchPlaces, String> savedPlaces = DatabaseHelper.getInstance(ctx).getSavedSearchPlacesDao();
		// Builds the same row shape as replacePlace; createOrUpdate inserts the row or overwrites
		// the one with the same id.
		SavedSearchPlaces placesEntitySaved = SavedSearchPlaces.build(placesEntity, new Date(), true, placesEntity.getIcon(), placesEntity.getType());
		try {
			savedPlaces.createOrUpdate(placesEntitySaved);
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}
	
	public static SavedSearchPlaces getHomePlace(Context ctx) {
		Dao<SavedSearchPlaces, String> savedPlaces = DatabaseHelper.getInstance(ctx).getSavedSearchPlacesDao();
		try {
			// queryForFirst gives null when no row has type HOME. Unlike the write methods, ctx is
			// not null-checked here.
			return savedPlaces.queryBuilder().where().eq("type", Type.HOME).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static SavedSearchPlaces getWorkPlace(Context ctx) {
		Dao<SavedSearchPlaces, String> savedPlaces = DatabaseHelper.getInstance(ctx).getSavedSearchPlacesDao();
		try {
			// Same lookup as getHomePlace, for type WORK.
			return savedPlaces.queryBuilder().where().eq("type", Type.WORK).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
