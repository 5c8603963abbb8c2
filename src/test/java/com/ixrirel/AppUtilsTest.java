/*
 * Checks the AppUtils rules that the subscription code relies on: what counts as an empty value,
 * and how an expiry is worked out from a purchase.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.junit.Test;

/**
 * The rules in AppUtils that the subscription jobs rest on.
 */
public class AppUtilsTest {

    @Test
    public void nullOrEmptyIncludesTheNoExpiryMarker() {
        assertTrue(AppUtils.isNullOrEmpty(null));
        assertTrue(AppUtils.isNullOrEmpty(""));
        // The literal text "null" counts as empty, but "0" does not.
        assertTrue(AppUtils.isNullOrEmpty("null"));
        assertFalse(AppUtils.isNullOrEmpty("0"));
    }

    @Test
    public void expiryIsAMonthOrAYearAfterThePurchaseInSeconds() {
        // The purchase time 1704067200000 ms is 1704067200 s. Adding 2,678,400 s (31 days) gives
        // the month result, and adding 31,622,400 s (366 days) gives the year result. The boolean
        // argument picks the period, not the product id.
        Purchase purchase = new Purchase("com.ixrirel.monthly", 1704067200000L, true);
        assertEquals(1706745600L, AppUtils.getSubscriptionExpiry(purchase, false));
        assertEquals(1735689600L, AppUtils.getSubscriptionExpiry(purchase, true));
    }
}
