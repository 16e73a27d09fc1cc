package jp.weltedex.e47a146.amazon.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import jp.weltedex.e47a146.R;

/**
 * Contains the business logic for the application. Handles storing data about a purchase and
 * reporting it to the backend.
 */
public class IapManager {

    private static final String TAG = "IAPManager";

    /** Used to access data relating to app purchases. */
    private final PurchaseDao dataSource;

    /** Application context. */
    private final Context context;

    /** Activity handling the purchases. */
    private final IapActivity iapActivity;

    /**
     * Constructor. Retrieves an instance of the Context from <code>activity</code> and uses it to
     * create a {@link PurchaseDao} to access its data.
     *
     * @param iapActivity The {@link IapActivity} handling the application's UI.
     */
    public IapManager(IapActivity iapActivity) {
        this.iapActivity = iapActivity;

        // The application context is used for the database and the tasks, so they do not hold on
        // to the activity itself.
        this.context = iapActivity.getApplicationContext();
        dataSource = new PurchaseDao(this.context);
    }

    /**
     * Handles a consumable item: either notifies Amazon of the fulfillment of an already stored
     * receipt or stores the purchase and reports it to the backend.
     *
     * @param receipt Receipt for this transaction
     * @param userData The {@link com.amazon.device.iap.model.UserData} for the user currently
     *                 in-app.
     */
    public void handleConsumablePurchase(final Receipt receipt, final UserData userData) {
        try {
            // Canceled receipts are not entitled for any user, so we just ignore them.
            if (!receipt.isCanceled()) {
                // A stored record that is FULFILLED or UNAVAILABLE only gets a fulfillment notice
                // here; it is not granted or stored a second time.
                if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
                    // receipt already stored, just tell Amazon it is fulfilled and don't grant the purchase
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                } else {
                    // grant the purchase
                    grantConsumablePurchase(receipt, userData);
                }
            }
        } catch (Throwable e) {
            // Any failure, including a failed database lookup, is caught so the purchase callback
            // never throws; the user is asked to retry instead.
            e.printStackTrace();
            iapActivity.showMessage("Purchase cannot be completed, please retry");
        }
    }

    /**
     * Handle receipts.
     * @param receipt Receipt.
     * @param userData User data including user ID.
     */
    public void handleReceipt(final Receipt receipt, final UserData userData) {
        // Only CONSUMABLE receipts are handled; receipts of any other product type are ignored
        // without notice.
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                handleConsumablePurchase(receipt, userData);
                break;
        }
    }

    public void purchaseFailed() {
        iapActivity.showMessage(iapActivity.getString(R.string.iabhelper_msgs_minus_1001));
    }

    /**
     * Grants a consumable purchase to a user. Stores data about the consumable purchase
     * and starts an IapTask to report the stored purchases to the backend.
     *
     * @param receipt Receipt.
     * @param userData User data including user ID.
     */
    private void grantConsumablePurchase(final Receipt receipt, final UserData userData) {
        try {
            // Store the receipt.
            dataSource.createPurchase(iapActivity.getUUID(), receipt, userData.getUserId(), PurchaseDao.PurchaseStatus.PAID);
            Log.d(TAG, receipt.toString());

            // Sends every PAID record, not just this receipt, so purchases from earlier failed
            // reports are retried as well.
            new IapTask(this.context, iapActivity.getBillingFinishUrl()).execute();


        } catch (Throwable e) {
            // Only logged; unlike handleConsumablePurchase, no message is shown to the user here.
            Log.e(TAG, "Failed to grant consumable purchase, with error " + e.getMessage());
        }
    }

    /**
     * Return true if the receipt is already stored for the user and its status is fulfilled or
     * unavailable.
     *
     * @param receiptId Receipt ID
     * @param userData User data including user ID.
     * @return true if the receipt is stored and fulfilled or unavailable.
     */
    private boolean receiptAlreadyFulfilled(final String receiptId,
                                            final UserData userData) {

        // The lookup is by receipt id, and null comes back both when no row exists and when the
        // stored user id differs from this user's id.
        final Purchase receiptRecord = dataSource.findByReceiptId(receiptId, userData.getUserId());

        if (receiptRecord != null &&
                (receiptRecord.getStatus() == PurchaseDao.PurchaseStatus.FULFILLED ||
                receiptRecord.getStatus() == PurchaseDao.PurchaseStatus.UNAVAILABLE)) {
            return true;
        }
        return false;
    }

}
