/*
 * Holds one polling reply: fare estimates nested first by a Long provider key and then by a String
 * display-name key, plus the Long keys of providers reported complete. Both fields stay null until
 * set.
 */
package com.jalrono.cabslib.search.models;

import java.util.Map;
import java.util.Set;

/**
 * Response model for Polling API
 * 
 */
public class CabFareEstimatePollingResponse {

	Map<Long, Map<String, FareEstimate>> providerToDisplayNameToFareEstimate;
	Set<Long> completedProviders;

	public Map<Long, Map<String, FareEstimate>> getProviderToDisplayNameToFareEstimate() {
		return providerToDisplayNameToFareEstimate;
	}

	public void setProviderToDisplayNameToFareEstimate(
			Map<Long, Map<String, FareEstimate>> providerToDisplayNameToFareEstimate) {
		this.providerToDisplayNameToFareEstimate = providerToDisplayNameToFareEstimate;
	}

	public Set<Long> getCompletedProviders() {
		return completedProviders;
	}

	public void setCompletedProviders(Set<Long> completedProviders) {
		this.completedProviders = completedProviders;
	}

}
