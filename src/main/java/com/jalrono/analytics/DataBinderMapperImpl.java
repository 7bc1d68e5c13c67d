/*
 * Data binding mapper for this module. It maps no layouts of its own and passes lookups on to the
 * base adapters mapper and the utils library mapper returned by collectDependencies.
 */
package com.jalrono.analytics;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private final static SparseIntArray idMappings;
    static
    {
        // Capacity zero, because this module maps no ids here.
        idMappings = new SparseIntArray(0);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.jalrono.lib.utils.DataBinderMapperImpl());
        return result;
    }
}
