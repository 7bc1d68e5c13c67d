/*
 * Serializable bean describing one cab provider: identity and display fields, capability flags,
 * links, contact data and a map of products keyed by Integer. Apart from
 * getFirstProductFromProductMap and the static getSerialVersionUID, each method reads or writes a
 * single field. Any rule about which flag combinations make sense therefore lives in the code that
 * fills and reads a provider. Because the class is Serializable, every non-null value it holds,
 * including Product, PromotionalInfo and CountryToContactNumber, must itself be serializable when
 * a provider is written out.
 */
package com.jalrono.cabslib.search.models;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class CabProvider implements Serializable {

    /**
     * Changing this value makes providers serialized earlier fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8374380921109976966L;

    /**
     * The four channel values a provider can declare. bookingType starts as SERVER.
     */
    public enum BookingType {
        SERVER,APP,DEEPLINK,WEBVIEW
    }
    
    /**
     * Every field other than bookingType starts at its Java default of 0, false or null. A
     * provider built without setters therefore reports id 0, no capabilities and no product map.
     */
    private long cabProviderId;
    private String cabProviderName;
    private String playStoreUrl;
    private String providerIcon;
    private boolean online;
    private String termsAndConditions;
    private Map<String,String> packageNames;
    private boolean mobileScraping;
    private String cancellationUrl;
    private CountryToContactNumber countryToContactNumber;
    private boolean couponSupported;
    private boolean paymentMethodSupported;
    private boolean rideTrackingSupported;
    private boolean refundable;
    /**
     * The only field with an explicit starting value, so getBookingType returns null only after
     * setBookingType(null).
     */
    private BookingType bookingType = BookingType.SERVER;
    private boolean offline;
    private String authUrl;
    private boolean enabled;
    private boolean premium;
    private boolean serverBookingSupported;
    private boolean myfSearch;
    private PromotionalInfo promotionalInfo;
    private String promoText;
    private boolean rideNow;
    private boolean rideLater;
    /**
     * Products keyed by Integer. getFirstProductFromProductMap reads its argument, not this field.
     */
    private Map<Integer, Product> productMap;
    private boolean cancellationReasonRequired;
    private String signupURL;
    private SurchargeConfirmUIType surchargeConfirmUIType;

    public boolean isRideTrackingSupported() {
		return rideTrackingSupported;
	}

	public void setRideTrackingSupported(boolean rideTrackingSupported) {
		this.rideTrackingSupported = rideTrackingSupported;
	}

	public boolean isPaymentMethodSupported() {
		return paymentMethodSupported;
	}

	public void setPaymentMethodSupported(boolean paymentMethodSupported) {
		this.paymentMethodSupported = paymentMethodSupported;
	}
 
	public boolean isRefundable() {
		return refundable;
	}
	
	public SurchargeConfirmUIType getSurchargeConfirmUIType() {
		return surchargeConfirmUIType;
	}

	public void setSurchargeConfirmUIType(SurchargeConfirmUIType surchargeConfirmUIType) {
		this.surchargeConfirmUIType = surchargeConfirmUIType;
	}
	
	
	public void setRefundable(boolean refundable) {
		this.refundable = refundable;
	}

	public boolean isCouponSupported() {
        return couponSupported;
    }

    public void setCouponSupported(boolean couponSupported) {
        this.couponSupported = couponSupported;
    }
    
    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getSignupURL() {
        return signupURL;
    }

    public void setSignupURL(String signupURL) {
        this.signupURL = signupURL;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public BookingType getBookingType() {
        return bookingType;
    }

    public void setBookingType(BookingType bookingType) {
        this.bookingType = bookingType;
    }

    public boolean isRideNow() {
		return rideNow;
	}

	public void setRideNow(boolean rideNow) {
		this.rideNow = rideNow;
	}

	public void setRideLater(boolean rideLater) {
		this.rideLater = rideLater;
	}

	public boolean isRideLater() {
		return rideLater;
	}

	public Map<Integer, Product> getProductMap() {
        return productMap;
    }

    public void setProductMap(Map<Integer, Product> productMap) {
        this.productMap = productMap;
    }

    public CountryToContactNumber getCountryToContactNumber() {
        return countryToContactNumber;
    }


    public void setCountryToContactNumber(CountryToContactNumber countryToContactNumber) {
        this.countryToContactNumber = countryToContactNumber;
    }


    public String getProviderIcon() {
        return providerIcon;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProviderIcon(String providerIcon) {
        this.providerIcon = providerIcon;
    }


    public long getCabProviderId() {
        return cabProviderId;
    }


    public void setCabProviderId(long cabProviderId) {
        this.cabProviderId = cabProviderId;
    }


    public String getCabProviderName() {
        return cabProviderName;
    }


    public void setCabProviderName(String cabProviderName) {
        this.cabProviderName = cabProviderName;
    }


    public String getPlayStoreUrl() {
        return playStoreUrl;
    }


    public void setPlayStoreUrl(String playStoreUrl) {
        this.playStoreUrl = playStoreUrl;
    }


    public Map<String, String> getPackageNames() {
        return packageNames;
    }


    public void setPackageNames(Map<String, String> packageNames) {
        this.packageNames = packageNames;
    }


    public boolean isOnline() {
        return online;
    }


    public void setOnline(boolean online) {
        this.online = online;
    }
    

    public boolean isMobileScraping() {
		return mobileScraping;
	}

	public void setMobileScraping(boolean mobileScraping) {
		this.mobileScraping = mobileScraping;
	}
	
	public boolean isServerBookingSupported() {
        return serverBookingSupported;
    }

    public void setServerBookingSupported(boolean serverBookingSupported) {
        this.serverBookingSupported = serverBookingSupported;
    }

	public String getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}

	public String getCancellationUrl() {
		return cancellationUrl;
	}

	public void setCancellationUrl(String cancellationUrl) {
		this.cancellationUrl = cancellationUrl;
	}


    public PromotionalInfo getPromotionalInfo() {
        return promotionalInfo;
    }

    public void setPromotionalInfo(PromotionalInfo promotionalInfo) {
        this.promotionalInfo = promotionalInfo;
    }


	public boolean isMyfSearch() {
		return myfSearch;
	}

	public void setMyfSearch(boolean myfSearch) {
		this.myfSearch = myfSearch;
	}

    /**
     * Returns the value of the first entry that the map's iterator yields, or null for an empty
     * map. Which entry comes first depends on the map type: insertion order for a LinkedHashMap,
     * no fixed order for a HashMap. A null argument throws NullPointerException.
     */
    public Product getFirstProductFromProductMap(Map<Integer, Product> productMap) {
        Iterator<Map.Entry<Integer, Product>> iterator = productMap.entrySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next().getValue();
        }
        return null;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

	public boolean isCancellationReasonRequired() {
		return cancellationReasonRequired;
	}

	public void setCancellationReasonRequired(
			boolean cancellationReasonRequired) {
		this.cancellationReasonRequired = cancellationReasonRequired;
	}

    public String getPromoText() {
        return promoText;
    }

    public void setPromoText(String promoText) {
        this.promoText = promoText;
    }

    /**
     * Static accessor for the serialization constant, so it needs no instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Value type for surchargeConfirmUIType, which has no default and stays null until set.
     */
    public enum SurchargeConfirmUIType {
        POPUP,
        WEBVIEW
    }
}
