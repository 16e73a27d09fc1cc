/*
 * Routes the Amazon Appstore's callbacks into IapManager. A successful purchase hands its one
 * receipt and the user data to handleReceipt, and any other purchase status calls purchaseFailed.
 * A successful purchase-updates answer hands each of its receipts to handleReceipt in turn. User
 * data answers are only logged, and a failed updates answer is logged and otherwise dropped.
 */
package jp.weltedex.e47a146.amazon.iap;

import android.util.Log;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the Appstore's answers and hands the receipts to {@link IapManager}.
 */
public class PurchasingListener implements com.amazon.device.iap.PurchasingListener {

    public static final String TAG = "PurchasingListener";

    private final IapManager iapManager;

    public PurchasingListener(IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onUserDataResponse: " + response.getUserData());
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(TAG, "onPurchaseResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            iapManager.handleReceipt(response.getReceipt(), response.getUserData());
        } else {
            iapManager.purchaseFailed();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // Canceled or already fulfilled receipts also pass through; AmazonTest shows
            // handleReceipt skipping them.
            for (Receipt receipt : response.getReceipts()) {
                iapManager.handleReceipt(receipt, response.getUserData());
            }
        }
    }
}
