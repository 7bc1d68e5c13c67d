/*
 * Lists the product kinds, each pairing a numeric code with a lower-case name.
 */
package com.jalrono.cabslib.search.models;

public enum ProductType {
    INTERCITY(1,"intercity"),
    INTRACITY(2,"intracity"),
    ONEWAY_INTERCITY(3,"oneway_intercity"),
    MULTIWAY_INTERCITY(4,"multiway_intercity");

    private int productType;
    private String productTypeName;

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }

    private ProductType(int code, String name) {
        productType = code;
        productTypeName = name;
    }

    /**
     * Scans values() for a matching code, and any code not listed falls back to INTRACITY, so
     * getEnum(3) gives ONEWAY_INTERCITY and getEnum(0) gives INTRACITY.
     */
    public static ProductType getEnum(int code) {

        for (ProductType type : ProductType.values()) {
            if (type.getProductType() == code) {
                return type;
            }
        }
        return INTRACITY;
    }

}
