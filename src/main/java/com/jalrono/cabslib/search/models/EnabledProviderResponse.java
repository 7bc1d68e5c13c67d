/*
 * Carries the enabled cab providers as an AuthResult; the list is kept by reference and is null
 * until set.
 */
package com.jalrono.cabslib.search.models;

import com.jalrono.lib.auth.common.AuthResult;

import java.util.List;

public class EnabledProviderResponse implements AuthResult {
    private List<CabProvider> enabledProviders;

    public List<CabProvider> getEnabledProviders() {
        return enabledProviders;
    }

    public void setEnabledProviders(List<CabProvider> enabledProviders) {
        this.enabledProviders = enabledProviders;
    }
}
