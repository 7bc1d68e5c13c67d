/*
 * Plain holder for a search reply: a search token, the ids of the searched providers, a country
 * code, the provider descriptions, a terms text and the available filters. All fields start null,
 * and each accessor reads or writes one field directly.
 */
package com.jalrono.cabslib.search.models;

import java.util.List;

public class CabResponse {


	private String searchToken;

	private List<Integer> searchProviders;

	private String countryCode;

	/**
	 * The setter stores the given list and the getter returns that same instance, so changes made
	 * through either reference show in the response.
	 */
	private List<CabProvider> cabProviderList;

	private String termsAndConditions;

	private List<CabFilter> cabFilterList;

	public List<Integer> getSearchProviders() {
		return searchProviders;
	}

	public void setSearchProviders(List<Integer> searchProviders) {
		this.searchProviders = searchProviders;
	}

	public String getSearchToken() {
		return searchToken;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setSearchToken(String searchToken) {
		this.searchToken = searchToken;
	}

	public List<CabProvider> getCabProviderList() {
		return cabProviderList;
	}

	public void setCabProviderList(List<CabProvider> cabProviderList) {
		this.cabProviderList = cabProviderList;
	}

	public String getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}

	public List<CabFilter> getCabFilterList() {
		return cabFilterList;
	}

	public void setCabFilterList(List<CabFilter> cabFilterList) {
		this.cabFilterList = cabFilterList;
	}
	
	

}
