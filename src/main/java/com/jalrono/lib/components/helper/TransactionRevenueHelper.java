package com.jalrono.lib.components.helper;

import com.jalrono.lib.components.remoteconfig.RemoteConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionRevenueHelper {

    /**
     * Each type pairs a remote config key with a default revenue used when config or a value is
     * missing.
     */
    public enum TransactionType {
        FLIGHT_BOOKING("flightBookingTransactionRevenue", 350),
        HOTEL_BOOKING("hotelBookingTransactionRevenue", 200),
        BUS_BOOKING("busBookingTransactionRevenue", 50),
        CAB_BOOKING("cabBookingTransactionRevenue", 15);

        private String remoteConfigKey;
        private int defaultRevenue;

        TransactionType(String remoteConfigKey, int defaultRevenue) {
            this.remoteConfigKey = remoteConfigKey;
            this.defaultRevenue = defaultRevenue;
        }

        private String getRemoteConfigKey() {
            return remoteConfigKey;
        }

        private int getDefaultRevenue() {
            return defaultRevenue;
        }
    }

    /**
     * Get transaction revenue for certain types of transaction.
     * @param transactionType Type of transaction e.g. {@link TransactionType#FLIGHT_BOOKING}
     * @param bookingCategory Booking category key looked up in the remote config JSON, may be null
     * @return Calculated revenue for the booking.
     */
    public static int getRevenue(TransactionType transactionType, Integer bookingCategory) {
        // Create fallback json object
        JSONObject fallbackObject;
        try {
            // Attach default revenue value
            fallbackObject = new JSONObject("{\"default\":" + transactionType.getDefaultRevenue() + "}");
        } catch (JSONException e) {
            // Return the default revenue
            return transactionType.getDefaultRevenue();
        }
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        // Get the revenue config for the transaction type
        JSONObject jsonObject = remoteConfigManager.getJson(transactionType.getRemoteConfigKey(), fallbackObject);
        // Get the key for the booking category, > Fallback to "default" value
        String revenueKey = bookingCategory != null && jsonObject.has(String.valueOf(bookingCategory)) ? String.valueOf(bookingCategory) : "default";
        // Finally get the revenue value > Fallback to the default revenue
        int revenue = jsonObject.optInt(revenueKey, transactionType.getDefaultRevenue());
        return revenue;
    }
}
