/*
 * Drives the Amazon purchase path through Robolectric with the Harness. Each test starts from an
 * unpaid store, a signed-in player1 and store 3, then launches a Screen and triggers a buy, retry
 * or receipt. It settles the main looper and background work, then checks the purchase rows
 * through PurchaseDao, the store's fulfilment record and what the backend granted.
 */
package jp.weltedex.e47a146.amazon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import jp.weltedex.e47a146.R;
import jp.weltedex.e47a146.common.Config;

/** The Amazon Appstore flows (STORE_ID 3): start, buy, purchase updates and retry. */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {

    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness(3, "player1");
    }

    @After
    public void tearDown() {
        h.backend.stop();
    }

    /**
     * Opens and closes its own PurchaseDao so each check reads what the background work has
     * written.
     */
    private List<Purchase> rows() {
        PurchaseDao dao = new PurchaseDao(h.app);
        List<Purchase> rows = dao.findAll();
        dao.close();
        return rows;
    }

    private void broadcastResult() {
        // Sends the same broadcast IapTask uses for a result, so the Screen's update count shows
        // whether its receiver is registered.
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent(IapTask.ACTION).putExtra(IapTask.RESULT, "true"));
        h.settle();
    }

    @Test
    public void startRegistersListenerAndReceiverUntilPause() {
        ActivityController<Harness.Screen> screen = h.launch(Harness.Screen.class);
        // The first PurchasingListener log line is the user data answer, so starting the activity
        // requested user data.
        assertTrue(ShadowLog.getLogsForTag(PurchasingListener.TAG).get(0).msg.contains("stand-in-user"));
        broadcastResult();
        assertEquals(1, screen.get().updates);
        screen.pause();
        // After pause the receiver is gone, so the count stays 1.
        broadcastResult();
        assertEquals(1, screen.get().updates);
    }

    @Test
    public void buyStoresGrantsAndFulfills() {
        // reset(true) makes the Appstore charge; Harness starts it with reset(false), unpaid.
        PurchasingService.reset(true);
        ActivityController<Harness.Screen> screen = h.launch(Harness.Screen.class);
        screen.get().execBilling("gem_100");
        h.settle();
        assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, rows().get(0).getStatus());
        assertTrue(PurchasingService.isFulfilled(rows().get(0).getReceiptId()));
        assertEquals("player1", h.backend.granted.get(0).get("uid"));
        assertEquals("gem_100", h.backend.granted.get(0).get("product_id"));
        // One UI refresh follows the granted purchase.
        assertEquals(1, screen.get().updates);
    }

    @Test
    public void unpaidPurchaseToastsAndStoresNothing() {
        h.launch(Harness.Screen.class).get().execBilling("gem_100");
        h.settle();
        // An unpaid buy shows the toast of the -1001 message and stores no row.
        assertEquals(h.app.getString(R.string.iabhelper_msgs_minus_1001), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void purchaseUpdateGrantsReceiptThatNoRowHolds() {
        PurchasingService.reset(true);
        // With no uid the bought receipt is not stored; after signing in, the resume's purchase
        // updates deliver it and it is granted exactly once.
        h.signIn(null);
        ActivityController<Harness.Screen> screen = h.launch(Harness.Screen.class);
        screen.get().execBilling("gem_100");
        h.settle();
        assertTrue(rows().isEmpty());
        h.signIn("player1");
        screen.pause().resume();
        h.settle();
        assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, rows().get(0).getStatus());
        assertEquals(1, h.backend.granted.size());
    }

    @Test
    public void retryResendsPaidRows() {
        PurchasingService.reset(true);
        // Port 1 refuses the connection, so the grant fails and the row stays PAID until the retry
        // posts to the backend's URL.
        Config.BACKEND_URL = "http://127.0.0.1:1";
        Harness.Screen screen = h.launch(Harness.Screen.class).get();
        screen.execBilling("gem_100");
        h.settle();
        assertEquals(PurchaseDao.PurchaseStatus.PAID, rows().get(0).getStatus());
        Config.BACKEND_URL = h.backend.url();
        screen.execBillingRetry();
        h.settle();
        assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, rows().get(0).getStatus());
    }

    @Test
    public void refusedGrantStaysPaidAndUnfulfilledAtAmazon() {
        PurchasingService.reset(true);
        // The backend does not grant on this path, so even the resume's purchase updates leave the
        // row PAID and the receipt unfulfilled at Amazon.
        Config.BACKEND_URL = h.backend.url() + "/missing";
        ActivityController<Harness.Screen> screen = h.launch(Harness.Screen.class);
        screen.get().execBilling("gem_100");
        h.settle();
        screen.pause().resume();
        h.settle();
        assertEquals(PurchaseDao.PurchaseStatus.PAID, rows().get(0).getStatus());
        assertFalse(PurchasingService.isFulfilled(rows().get(0).getReceiptId()));
    }

    @Test
    public void fulfilledReceiptThatComesAgainIsNotGrantedAgain() {
        PurchaseDao dao = new PurchaseDao(h.app);
        // The last argument marks the receipt canceled; it is false here and true in
        // canceledReceiptIsIgnored.
        Receipt receipt = new Receipt("r1", "gem_100", ProductType.CONSUMABLE, new Date(), false);
        dao.createPurchase("player1", receipt, "u1", PurchaseDao.PurchaseStatus.FULFILLED);
        dao.close();
        h.launch(Harness.Screen.class).get().iapManager.handleReceipt(receipt, new UserData("u1"));
        h.settle();
        // A receipt whose row is already FULFILLED adds no row and no grant, yet is still reported
        // fulfilled to Amazon.
        assertEquals(1, rows().size());
        assertTrue(h.backend.granted.isEmpty());
        assertTrue(PurchasingService.isFulfilled("r1"));
    }

    @Test
    public void canceledReceiptIsIgnored() {
        Harness.Screen screen = h.launch(Harness.Screen.class).get();
        screen.iapManager.handleReceipt(new Receipt("r1", "gem_100", ProductType.CONSUMABLE, new Date(), true), new UserData("u1"));
        h.settle();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void receiptLookupMatchesOnlyItsUser() {
        PurchaseDao dao = new PurchaseDao(h.app);
        dao.createPurchase("player1", new Receipt("r1", "gem_100", ProductType.CONSUMABLE, new Date(), false), "user-a", PurchaseDao.PurchaseStatus.PAID);
        assertNull(dao.findByReceiptId("r1", "user-b"));
        // The receipt lookup needs the same user id but ignores its case: user-b finds nothing,
        // while USER-A finds the row stored for user-a.
        assertNotNull(dao.findByReceiptId("r1", "USER-A"));
        dao.close();
    }
}
