package com.jalrono.cabslib.login.provider;

import com.jalrono.cabslib.search.models.SavedCabSearchRequest;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;

/**
 * The DAO of the saved_search_request table. Callers type it by the search date, the column they
 * order and delete by; the row's own key is its generated int id, so look rows up with queries,
 * not queryForId.
 */
public class SavedCabSearchRequestIml extends BaseDaoImpl<SavedCabSearchRequest, Date> {

    public SavedCabSearchRequestIml(ConnectionSource connectionSource,
            Class<SavedCabSearchRequest> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
