/*
 * Gives Android data binding this module's mapper, which maps no layouts of its own and, through
 * collectDependencies, hands back the mappers of the base adapters, analytics and utils modules so
 * their bindings can be resolved.
 */
package com.jalrono.lib.components;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Created with capacity 0 and never filled, so this module registers no binding layouts.
     */
    private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 3 matches the three mappers of the modules this one uses, added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.jalrono.analytics.DataBinderMapperImpl());
        result.add(new com.jalrono.lib.utils.DataBinderMapperImpl());
        return result;
    }
}
