package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

/**
 * Stand-in for the data binding adapters library's generated mapper, which every project mapper
 * lists as a dependency. It maps no layouts and has no dependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
