/*
 * Tests MySku.fromSku: the one SKU string maps to ALL_CATEGORIES_SKU for a null or a given
 * marketplace, and any other string gives null.
 */
package com.amazon.iap;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MySkuTest {
    @Test
    public void fromSkuMatchesTheOneSkuInAnyMarketplace() {
        String sku = MySku.ALL_CATEGORIES_SKU.getSku();
        assertSame(MySku.ALL_CATEGORIES_SKU, MySku.fromSku(sku, null));
        assertSame(MySku.ALL_CATEGORIES_SKU, MySku.fromSku(sku, "DE"));
        // Having the SKU as a prefix is not enough to match.
        assertNull(MySku.fromSku(sku + ".other", "DE"));
    }
}
