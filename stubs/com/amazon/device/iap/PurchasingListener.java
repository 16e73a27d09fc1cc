/*
 * Stand-in for Amazon's in-app purchasing SDK: the listener that PurchasingService answers,
 * with the calls that the stand-in makes.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Amazon's also has onProductDataResponse.
 */
public interface PurchasingListener {

    void onUserDataResponse(UserDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
