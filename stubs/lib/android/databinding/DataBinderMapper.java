package android.databinding;

import java.util.List;

/**
 * Stand-in for the data binding runtime's DataBinderMapper: the base class of the project's
 * DataBinderMapperImpl classes, with the one member they override.
 */
public abstract class DataBinderMapper {

    /**
     * The mappers of the modules this one depends on. None by default.
     */
    public List<DataBinderMapper> collectDependencies() {
        return java.util.Collections.emptyList();
    }
}
