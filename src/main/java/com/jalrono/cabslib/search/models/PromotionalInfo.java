package com.jalrono.cabslib.search.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A provider's promotion text and the dates it runs between, shown with its coupon dialog.
 */
public class PromotionalInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String promotionText;
    private Date startDate;
    private Date endDate;

    public String getPromotionText() {
        return promotionText;
    }

    public void setPromotionText(String promotionText) {
        this.promotionText = promotionText;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
