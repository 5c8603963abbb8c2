// Stand-in for Google Play Billing (the store cannot be reached here); it answers unpaid.
// A product as the stand-in's product list (products.json) describes it.
package com.android.billingclient.api;

public class SkuDetails {
    private String sku;
    private String price;
    private String priceCurrencyCode;
    private long priceAmountMicros;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
