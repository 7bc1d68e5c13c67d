/*
 * Lists the data binding mappers of the five library modules this module depends on, so the data
 * binding runtime can also resolve their generated bindings.
 */
package com.jalrono.cabslib;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray EMPTY_MAP = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies () {
        // A capacity of five matches the five mappers added below.
        ArrayList<DataBinderMapper> rtn = new ArrayList<>(5);
        rtn.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        rtn.add(new com.jalrono.analytics.DataBinderMapperImpl());
        rtn.add(new com.jalrono.lib.auth.DataBinderMapperImpl());
        rtn.add(new com.jalrono.lib.components.DataBinderMapperImpl());
        rtn.add(new com.jalrono.lib.utils.DataBinderMapperImpl());
        return rtn;
    }
}
