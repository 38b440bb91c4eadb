/*
 * Stand-in for the Play billing helper's Purchase (Play can't be had here): the purchase data as
 * Play signed it, and the SKU it names.
 */
package com.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    final String mSku;

    public Purchase(String json) throws JSONException {
        mOriginalJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getOriginalJson() { return mOriginalJson; }
}
