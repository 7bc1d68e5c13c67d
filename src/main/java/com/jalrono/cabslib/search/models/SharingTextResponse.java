/*
 * Holds a map of sharing texts keyed by string, read and replaced whole through its accessor pair.
 */
package com.jalrono.cabslib.search.models;

import java.util.HashMap;

public class SharingTextResponse
{
	private HashMap<String, String> sharingTextMap;

	public HashMap<String, String> getSharingTextMap()
	{
		return sharingTextMap;
	}

	public void setSharingTextMap(HashMap<String, String> sharingTextMap)
	{
		this.sharingTextMap = sharingTextMap;
	}

}
