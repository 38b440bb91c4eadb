/*
 * Stand-in for the Play billing helper's SkuDetails (Play can't be had here): a product that the
 * store sells, from a line "price currency" of store-products.txt.
 */
package com.android.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class SkuDetails {
    private final BigDecimal mRealPrice;
    private final String mCurrencyCode;

    SkuDetails(String priceAndCurrency) {
        String[] parts = priceAndCurrency.trim().split("\\s+");
        mRealPrice = new BigDecimal(parts[0]);
        mCurrencyCode = parts[1];
    }

    /** The price formatted for its currency, as the store shows it: "$0.99". */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(mCurrencyCode));
        return format.format(mRealPrice);
    }

    public String getCurrencyCode() { return mCurrencyCode; }

    /** The price as a number: "0.99". */
    public String getRealPrice() { return mRealPrice.toPlainString(); }
}
