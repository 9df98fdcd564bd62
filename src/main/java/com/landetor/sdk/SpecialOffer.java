/*
 * Holds one product's view of a special offer as public, mutable fields that the game reads. The
 * package-private constructor fills every field once from protocol data and takes the product name
 * from its caller.
 */
package com.landetor.sdk;

import com.landetor.sdk.protocol.SpecialOfferData;

import java.util.Date;
import java.util.Map;

/**
 * One product of a special offer, as the game sees it.
 */
public class SpecialOffer {
    public String campaign;
    public float countFactor;
    public float priceFactor;
    public Date finishedAt;
    public Date activatedAt;
    public String product;
    public String payload;
    public boolean redeemable;
    public Map<String, Object> customValues;

    SpecialOffer(SpecialOfferData data, String product) {
        // The data's id is stored as the campaign name.
        campaign = data.getId();
        countFactor = data.getCountFactor();
        priceFactor = data.getPriceFactor();
        finishedAt = data.getFinishedAt();
        activatedAt = data.getActivatedAt();
        this.product = product;
        payload = data.getPayload();
        redeemable = data.isRedeemable();
        customValues = data.getCustomValues();
    }
}
