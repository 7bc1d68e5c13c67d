/*
 * A data-binding mapper with no layout mappings of its own. collectDependencies passes lookups on
 * to the base-adapters mapper, its one dependency.
 */
package com.jalrono.lib.utils;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray idKeys = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        final ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
