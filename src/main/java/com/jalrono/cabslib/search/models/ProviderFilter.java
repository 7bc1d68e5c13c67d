/*
 * Pairs a filter name with the list of cab providers it enables; both are plain Serializable
 * fields.
 */
package com.jalrono.cabslib.search.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class ProviderFilter implements Serializable{
    private String name;
    private List<CabProvider> enabledProviders;

    /**
     * Wraps the single provider in a new one-element list that belongs to this object.
     */
    public ProviderFilter(String name, CabProvider provider) {
        this.name = name;
        List<CabProvider> providers = new ArrayList<CabProvider>(1);
        providers.add(provider);
        this.enabledProviders = providers;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through
     * getEnabledProviders.
     */
    public ProviderFilter(String name, List<CabProvider> enabledProviders) {
        this.name = name;
        this.enabledProviders = enabledProviders;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CabProvider> getEnabledProviders() {
        return enabledProviders;
    }

    public void setEnabledProviders(List<CabProvider> enabledProviders) {
        this.enabledProviders = enabledProviders;
    }
}
