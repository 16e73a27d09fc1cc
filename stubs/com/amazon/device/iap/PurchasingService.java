/*
 * Stand-in for Amazon's in-app purchasing SDK and the Appstore behind it (a billing service, not
 * rebuilt here), with the members that the project calls. It keeps the registered listener and
 * answers each call on the main looper after the call returns. A purchase answers FAILED, unpaid,
 * unless a test's own call to reset said paid; then it sells a consumable receipt and keeps it
 * until it is fulfilled.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Amazon's also offers getProductData.
 */
public final class PurchasingService {

    /**
     * Fixed true here; in Amazon's SDK it is true only when the app runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("stand-in-user");
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Set<String> fulfilled = new HashSet<String>();
    private static final Set<String> given = new HashSet<String>();
    private static boolean paid;
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /** For a test's own setup only: forgets every receipt and says whether purchases are paid. */
    public static void reset(boolean paidPurchases) {
        paid = paidPurchases;
        receipts.clear();
        fulfilled.clear();
        given.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        return answer(() -> listener.onUserDataResponse(new UserDataResponse(USER)));
    }

    public static RequestId purchase(final String sku) {
        return answer(() -> {
            if (!paid) {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, USER, null));
                return;
            }
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE, new Date(), false);
            receipts.add(receipt);
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, USER, receipt));
        });
    }

    /** Answers the receipts not yet fulfilled; with reset false, only those no update gave before. */
    public static RequestId getPurchaseUpdates(final boolean reset) {
        return answer(() -> {
            List<Receipt> updates = new ArrayList<Receipt>();
            for (Receipt receipt : receipts) {
                if (!fulfilled.contains(receipt.getReceiptId()) && (given.add(receipt.getReceiptId()) || reset)) {
                    updates.add(receipt);
                }
            }
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, updates));
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfilled.add(receiptId);
    }

    /** For a test's own check only: whether the app told the Appstore this receipt is fulfilled. */
    public static boolean isFulfilled(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    private static RequestId answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
        return new RequestId();
    }
}
