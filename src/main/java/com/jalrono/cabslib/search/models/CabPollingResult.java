/*
 * Serializable holder for one polling round: the CabResult list and the completed provider ids.
 * The ids are kept as a List here, rather than the Set used in CabFareEstimatePollingResponse.
 */
package com.jalrono.cabslib.search.models;

import java.io.Serializable;
import java.util.List;

public class CabPollingResult implements Serializable {
	

	private static final long serialVersionUID = 611336219874124973L;

	private List<CabResult> cabResults;

	private List<Long> completedProviders;

	public List<CabResult> getCabResults() {
		return cabResults;
	}

	public void setCabResults(List<CabResult> cabResults) {
		this.cabResults = cabResults;
	}

	public List<Long> getCompletedProviders() {
		return completedProviders;
	}

	public void setCompletedProviders(List<Long> completedProviders) {
		this.completedProviders = completedProviders;
	}
}
