package jp.weltedex.e47a146.amazon.iap;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jp.weltedex.e47a146.common.Config;

/**
 * The start (see README): launches IapActivity for the store given (-Dstore, 3 by default, or 1)
 * with the player uid given (-Duid) signed in, buys each SKU given (-Dskus, comma separated) with
 * the store stand-ins unpaid, and prints the log, the stored rows and what the backend granted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // A -Dstore that is missing or not a number gives 3; no -Duid passes null.
        ShadowLog.stream = System.out;
        Harness h = new Harness(Integer.getInteger("store", 3), System.getProperty("uid"));
        IapActivity activity = h.launch(IapActivity.class).get();
        // Without -Dskus this yields one empty string, skipped below; "a,,b" buys a and b.
        for (String sku : System.getProperty("skus", "").split(",")) {
            if (!sku.isEmpty()) {
                activity.execBilling(sku);
                h.settle();
                // Only Google Play (store 1) finishes a purchase through a buy screen.
                if (Config.STORE_ID == 1) {
                    h.buyScreen(activity);
                }
            }
        }
        String[] tables = Config.STORE_ID == 1 ? new String[] { "billing.db", "purchased", "purchasedHistory" }
                : new String[] { "receipts.db", "purchase" };
        // Flags 0 open read-write without creating, so a missing database file throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(h.app.getDatabasePath(tables[0]).getPath(), null, 0);
        for (int i = 1; i < tables.length; i++) {
            Cursor rows = db.query(tables[i], null, null, null, null, null, null);
            System.out.println(tables[0] + " " + tables[i] + ": " + DatabaseUtils.dumpCursorToString(rows));
            rows.close();
        }
        db.close();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("backend granted: " + h.backend.granted);
        h.backend.stop();
    }
}
