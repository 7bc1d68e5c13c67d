/*
 * Lists the data binding mappers of the library modules so that bindings can be resolved across
 * modules; this module's own layout table is empty.
 */
package com.jalrono.cabs;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final SparseIntArray layoutIds = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The initial capacity of 6 matches the six mappers added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(6);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.jalrono.analytics.DataBinderMapperImpl());
        result.add(new com.jalrono.cabslib.DataBinderMapperImpl());
        result.add(new com.jalrono.lib.auth.DataBinderMapperImpl());
        result.add(new com.jalrono.lib.components.DataBinderMapperImpl());
        result.add(new com.jalrono.lib.utils.DataBinderMapperImpl());
        return result;
    }
}
