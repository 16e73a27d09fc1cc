package jp.weltedex.e47a146.billingv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.android.vending.billing.StandInBillingService;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import jp.weltedex.e47a146.R;
import jp.weltedex.e47a146.amazon.iap.Harness;
import jp.weltedex.e47a146.common.Config;

/** The Google Play flows (STORE_ID 1): start, buy, subscribe, inventory, retry, report and close. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness(1, "player1");
        // With paid set, the buy screen sells and signs a purchase; tests that need a cancel clear
        // it first.
        h.play.paid = true;
    }

    @After
    public void tearDown() {
        h.backend.stop();
    }

    /** "billing_state product_id" of each row of the table. */
    private List<String> rows(String table) {
        // Opens the app's billing database afresh on each call and closes both cursor and
        // database, so later app writes are not hidden by a held connection.
        BillingDatabase db = new BillingDatabase(h.app);
        Cursor c = db.queryAll(table);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // A row with no product prints "null", as in "-1 null".
            rows.add(c.getInt(c.getColumnIndex(BillingDatabase.BILLING_BILLING_STATE_COL)) + " " + c.getString(c.getColumnIndex(BillingDatabase.BILLING_PRODUCT_ID_COL)));
        }
        c.close();
        db.close();
        return rows;
    }

    /** An earlier purchase that Play still holds as owned. */
    private void own(String sku, String type) throws Exception {
        h.play.getBuyIntent(3, h.app.getPackageName(), sku, type, "earlier");
        h.play.buyScreen();
    }

    /** How many items of the type Play holds as owned. */
    private int owned(String type) {
        return h.play.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    private ActivityController<Harness.Screen> launch() {
        return h.launch(Harness.Screen.class);
    }

    private BillingActivity buy(String sku) throws Exception {
        BillingActivity activity = launch().get();
        activity.execBilling(sku);
        h.buyScreen(activity);
        return activity;
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startConsumesOwnedConsumablesOnly() throws Exception {
        own("gem_100", "inapp");
        own("platinum_manage", "inapp");
        own("vip", "subs");
        launch();
        // Of the three owned items, only gem_100 is consumed and granted: platinum_manage stays
        // owned (inapp count 1) and vip stays owned (subs count 1).
        assertEquals(List.of("20 gem_100"), rows(BillingDatabase.BILLING_TABLE_NAME));
        assertEquals("gem_100", h.backend.granted.get(0).get("product_id"));
        assertEquals(1, owned("inapp"));
        assertEquals(1, owned("subs"));
    }

    @Test
    public void failedSetupStoresNgAndAlerts() {
        // Binding the billing action fails, so helper setup fails before any purchase.
        shadowOf(h.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        launch();
        assertEquals(List.of("-1 null"), rows(BillingDatabase.BILLING_HISTORY_TABLE_NAME));
        assertEquals(h.app.getString(R.string.iab_msgs_3), alert());
    }

    @Test
    public void buyConsumesGrantsAndTellsTapjoy() throws Exception {
        Harness.Screen screen = (Harness.Screen) buy("gem_100");
        assertEquals(List.of("20 gem_100"), rows(BillingDatabase.BILLING_TABLE_NAME));
        // History keeps every step (0 with no product at start, then 10 and 20 for the SKU), while
        // the billing table keeps only the final state 20.
        assertEquals(List.of("0 null", "10 gem_100", "20 gem_100"), rows(BillingDatabase.BILLING_HISTORY_TABLE_NAME));
        assertTrue(h.backend.granted.get(0).get("purchase_token").length() > 0);
        assertEquals(1, screen.updates);
        assertEquals(1, ShadowLog.getLogsForTag(TapjoyConnect.TAG).size());
    }

    @Test
    public void canceledOrBadlySignedPurchaseStoresNgAndAlerts() throws Exception {
        h.play.paid = false;
        buy("gem_100");
        assertEquals(h.app.getString(R.string.iabhelper_msgs_minus_1005), alert());
        h.play.paid = true;
        Config.GOOGLE_PLAY_PUBLIC_KEY = new StandInBillingService(h.app).publicKey();
        buy("gem_100");
        assertEquals(h.app.getString(R.string.iabhelper_msgs_minus_1003), alert());
        // Each failed buy adds two history rows: the unpaid one never learns the product, while
        // the badly signed one does.
        assertEquals(List.of("0 null", "-1 null", "0 null", "-1 gem_100"), rows(BillingDatabase.BILLING_HISTORY_TABLE_NAME));
        assertTrue(rows(BillingDatabase.BILLING_TABLE_NAME).isEmpty());
    }

    @Test
    public void subscriptionIsNotConsumed() throws Exception {
        BillingActivity activity = launch().get();
        activity.execBillingSubs("vip");
        h.buyScreen(activity);
        // Nothing reaches the billing table, and the subscription stays owned.
        assertTrue(rows(BillingDatabase.BILLING_TABLE_NAME).isEmpty());
        assertEquals(1, owned("subs"));
    }

    @Test
    public void inventoryConsumesWhatIsOwned() throws Exception {
        BillingActivity activity = launch().get();
        // Owned only after launch, so the start-up consume cannot take it and only execInventory
        // can.
        own("gem_100", "inapp");
        activity.execInventory();
        h.settle();
        assertEquals(List.of("20 gem_100"), rows(BillingDatabase.BILLING_TABLE_NAME));
    }

    @Test
    public void retryResendsRowsThatTheBackendRefused() throws Exception {
        // The backend has no handler under /missing, so the grant fails and the row stays at 10
        // until the retry.
        Config.BACKEND_URL = h.backend.url() + "/missing";
        BillingActivity activity = buy("gem_100");
        assertEquals(List.of("10 gem_100"), rows(BillingDatabase.BILLING_TABLE_NAME));
        Config.BACKEND_URL = h.backend.url();
        activity.execBillingRetry();
        h.settle();
        assertEquals(List.of("20 gem_100"), rows(BillingDatabase.BILLING_TABLE_NAME));
    }

    @Test
    public void reportSendsHistoryAndClearsItOnlyWhenGranted() throws Exception {
        h.play.paid = false;
        BillingActivity activity = buy("gem_100");
        // The test expects no answer from port 1, so the report fails and both history rows from
        // the unpaid buy remain.
        Config.BACKEND_URL = "http://127.0.0.1:1";
        activity.sendBillingReport();
        h.settle();
        assertEquals(2, rows(BillingDatabase.BILLING_HISTORY_TABLE_NAME).size());
        Config.BACKEND_URL = h.backend.url();
        activity.sendBillingReport();
        h.settle();
        assertTrue(h.backend.granted.get(0).get("history").contains("onIabPurchaseFinished"));
        assertTrue(rows(BillingDatabase.BILLING_HISTORY_TABLE_NAME).isEmpty());
    }

    @Test
    public void destroyUnbindsBillingService() {
        // Runs the full lifecycle to destroy, which must unbind exactly one service connection.
        launch().pause().stop().destroy();
        assertEquals(1, shadowOf(h.app).getUnboundServiceConnections().size());
    }
}
