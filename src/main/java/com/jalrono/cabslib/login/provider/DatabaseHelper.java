package com.jalrono.cabslib.login.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.SavedCabSearchRequest;
import com.jalrono.cabslib.search.models.SavedSearchPlaces;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;

/**
 * The app's one OrmLite database: saved places, saved intercity searches with their cities, and
 * the providers' access tokens. The DAO getters throw no checked exception; a DAO that cannot be
 * made is a programming error and surfaces as an unchecked one.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "cabs.db";

    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * One helper for the whole app, bound to the application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SavedSearchPlaces.class);
            TableUtils.createTable(connectionSource, SavedCabSearchRequest.class);
            TableUtils.createTable(connectionSource, CityEntity.class);
            TableUtils.createTable(connectionSource, AccessToken.class);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create tables", e);
        }
    }

    /**
     * There is one version so far; a newer one starts from empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, SavedSearchPlaces.class, true);
            TableUtils.dropTable(connectionSource, SavedCabSearchRequest.class, true);
            TableUtils.dropTable(connectionSource, CityEntity.class, true);
            TableUtils.dropTable(connectionSource, AccessToken.class, true);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not drop tables", e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<SavedSearchPlaces, String> getSavedSearchPlacesDao() {
        return dao(SavedSearchPlaces.class);
    }

    public Dao<SavedCabSearchRequest, Date> getSavedSearchRequestDao() {
        return dao(SavedCabSearchRequest.class);
    }

    public Dao<AccessToken, Integer> getAccessTokenDao() {
        return dao(AccessToken.class);
    }

    private <D extends Dao<T, ?>, T> D dao(Class<T> dataClass) {
        try {
            return getDao(dataClass);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the DAO of " + dataClass.getSimpleName(), e);
        }
    }
}
