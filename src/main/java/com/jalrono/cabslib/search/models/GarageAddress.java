package com.jalrono.cabslib.search.models;

import java.io.Serializable;

/**
 * A garage of a cab result. Only carried in the result's list; nothing reads its fields.
 */
public class GarageAddress implements Serializable {

    private static final long serialVersionUID = 1L;
}
