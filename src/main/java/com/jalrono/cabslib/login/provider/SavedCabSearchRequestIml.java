package com.jalrono.cabslib.login.provider;

import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.SavedCabSearchRequest;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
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

    /**
     * Also stores the via cities, as rows pointing back at the saved search, so that a search read
     * back has them in its cityEntities.
     */
    @Override
    public int create(SavedCabSearchRequest data) throws SQLException {
        int result = super.create(data);
        if (data.getCityEntities() != null && !data.getCityEntities().isEmpty()) {
            Dao<CityEntity, Integer> cityDao = DaoManager.createDao(getConnectionSource(), CityEntity.class);
            for (CityEntity viaCity : data.getCityEntities()) {
                viaCity.setSavedCabSearchRequest(data);
                cityDao.create(viaCity);
            }
        }
        return result;
    }
}
