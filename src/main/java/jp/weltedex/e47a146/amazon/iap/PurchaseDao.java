/*
 * Keeps Amazon receipts in a local SQLite table named purchase inside receipts.db and tracks each
 * receipt's status text as it moves from PAID to FULFILLED. The constructor opens a writable
 * database at once, so every instance holds an open connection until close is called; IapManager
 * holds one instance, and IapTask opens and closes its own on each run. Status is written as the
 * enum name and read back with valueOf, and any text that fails to parse becomes UNKNOWN. Lookups
 * by receipt id and by status, plus a status update that can be limited to a current status, make
 * up what the other classes use.
 */
package jp.weltedex.e47a146.amazon.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.amazon.device.iap.model.Receipt;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseDao {

    /**
     * Status of a purchase.
     */
    public enum PurchaseStatus { PAID, FULFILLED, UNAVAILABLE, UNKNOWN }

    public static final String TAG = "PurchaseDao";

    /** Database information. */
    public static final String COLUMN_ID = "_id";
    /**
     * These names are used both in the CREATE TABLE statement and in the allColumns projection, so
     * renaming one changes the schema and the queries together.
     */
    public static final String COLUMN_UID = "uid";
    /**
     * The SKU is stored in a column named product_id.
     */
    public static final String COLUMN_SKU = "product_id";
    public static final String COLUMN_PURCHASE_DATE = "purchase_date";
    public static final String COLUMN_ITEM_TYPE = "item_type";
    public static final String COLUMN_RECEIPT_ID = "receipt_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPDATED = "updated";

    public static final String DATABASE_NAME = "receipts.db";
    public static final String TABLE_PURCHASES = "purchase";
    /**
     * This value is handed to the helper; SQLiteOpenHelper calls onUpgrade when it is higher than
     * the version stored in the database file.
     */
    public static final int DATABASE_VERSION = 1;

    /** Database fields. */
    private SQLiteDatabase database;
    /**
     * The helper owns the connection; close() releases it through the helper rather than through
     * the database field.
     */
    private final SQLiteHelper dbHelper;

    /** Column projection for <code>purchase</code> tables. */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_UID,
            COLUMN_SKU,
            COLUMN_PURCHASE_DATE,
            COLUMN_ITEM_TYPE,
            COLUMN_RECEIPT_ID,
            COLUMN_USER_ID,
            COLUMN_STATUS,
            COLUMN_CREATED,
            COLUMN_UPDATED
    };

    /**
     * Constructs the {@link SQLiteOpenHelper} for this purchase.
     *
     * @param context The context to use to open or create the database.
     */
    public PurchaseDao(final Context context) {
        dbHelper = new SQLiteHelper(context);
        // The first call on a device creates the file and runs onCreate to build the table; if the
        // database cannot be opened, the constructor throws.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * <p>Extends the {@link SQLiteOpenHelper} helper class. The helper's convenience methods,
     * {@link SQLiteOpenHelper#getWritableDatabase getWriteableDatabase()} and
     * {@link SQLiteOpenHelper#getReadableDatabase getReadableDatabase()} perform Android best
     * practice a lazy initilization for an underlying data file. This allows database to be only
     * created or upgraded when it is actually opened.</p>
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(final Context context) {
            // A null factory means queries return the default cursor type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion != DATABASE_VERSION) {
                // Dropping the table discards every stored receipt before the empty table is
                // rebuilt.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASES);
                createTables(db);
            }
        }

        private void createTables(SQLiteDatabase db) {
            StringBuilder query = new StringBuilder();
            query.append("CREATE TABLE      "   + TABLE_PURCHASES   + "(");
            // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so an id is assigned on
            // insert; createPurchase never sets it.
            query.append(COLUMN_ID              + " INTEGER PRIMARY KEY NOT NULL, ");
            query.append(COLUMN_UID             + " TEXT NOT NULL, ");
            query.append(COLUMN_SKU             + " TEXT NOT NULL, ");
            query.append(COLUMN_PURCHASE_DATE   + " TEXT NOT NULL, ");
            query.append(COLUMN_ITEM_TYPE       + " TEXT NOT NULL, ");
            query.append(COLUMN_RECEIPT_ID      + " TEXT NOT NULL, ");
            query.append(COLUMN_USER_ID         + " TEXT NOT NULL, ");
            query.append(COLUMN_STATUS          + " TEXT NOT NULL, ");
            // created and updated are the only nullable columns, and updated stays null until
            // updatePurchaseStatus first touches the row.
            query.append(COLUMN_CREATED         + " TEXT, ");
            query.append(COLUMN_UPDATED         + " TEXT)");

            db.execSQL(query.toString());
        }
    }

    /**
     * Closes this database.
     */
    public void close() {
        // After this call, any further query or update on this instance fails because its database
        // is closed.
        dbHelper.close();
    }

    /**
     * Adds a purchased item to the database.
     */
    public void createPurchase(String uid, final Receipt receipt, final String userId, final PurchaseStatus status) {
        Log.d(TAG, "createPurchase: receipt (" + receipt.toString() + ")," +
                "userId (" + userId + "), status (" + status + ")");

        Date date = new Date();
        // Timestamps use the device's default locale date-time style, so the stored text differs
        // from one device to another.
        String formatedDate = DateFormat.getDateTimeInstance().format(date);

        ContentValues values = new ContentValues();
        values.put(COLUMN_UID, uid);
        values.put(COLUMN_SKU, receipt.getSku());
        // The purchase date is stored as the Date's toString() text, which is a different format
        // from the created and updated columns.
        values.put(COLUMN_PURCHASE_DATE, receipt.getPurchaseDate().toString());
        values.put(COLUMN_ITEM_TYPE, receipt.getProductType().toString());
        values.put(COLUMN_RECEIPT_ID, receipt.getReceiptId());
        values.put(COLUMN_USER_ID, userId);
        // The enum name, for example "PAID", is stored as written, and findAllByStatus and
        // cursorToPurchase depend on that exact text.
        values.put(COLUMN_STATUS, status.toString());
        values.put(COLUMN_CREATED, formatedDate);

        try {
            // insertOrThrow raises SQLException when a constraint fails, for example a null uid
            // hitting NOT NULL; the catch below only logs it, so the row is dropped and the caller
            // is not told.
            database.insertOrThrow(TABLE_PURCHASES, null, values);
        } catch (SQLException e) {
            Log.w(TAG, "A purchase with given receipt id already exists, " +
                    "simply discard the new purchase record");
        }
    }

    /**
     * Converts the current row of the cursor into a purchase record.
     *
     * @param cursor Cursor positioned on a row of the <code>purchase</code> table.
     * @return The purchase record of the current row.
     */
    private Purchase cursorToPurchase(final Cursor cursor) {
        final Purchase purchaseRecord = new Purchase();
        // Every column is in allColumns, so getColumnIndex always finds it in cursors built by
        // this class.
        purchaseRecord.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        purchaseRecord.setUid(cursor.getString(cursor.getColumnIndex(COLUMN_UID)));
        purchaseRecord.setSku(cursor.getString(cursor.getColumnIndex(COLUMN_SKU)));
        purchaseRecord.setPurchaseDate(cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_DATE)));
        purchaseRecord.setItemType(cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_TYPE)));
        purchaseRecord.setReceiptId(cursor.getString(cursor.getColumnIndex(COLUMN_RECEIPT_ID)));
        purchaseRecord.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
        try {
            // valueOf throws on null or unmatched text, for example "paid" in lower case, and that
            // record then reads as UNKNOWN.
            purchaseRecord.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS))));
        } catch (Exception e) {
            purchaseRecord.setStatus(PurchaseStatus.UNKNOWN);
        }
        purchaseRecord.setCreated(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
        purchaseRecord.setUpdated(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED)));
        return purchaseRecord;
    }

    /**
     * Return a purchase entry by receipt id.
     */
    public final Purchase findByReceiptId(final String receiptId, final String userId) {
        Log.d(TAG, "findByReceiptId: receiptId (" + receiptId + "), " + "userId (" + userId + ")");
        // The query filters only by receipt id, and the user check comes afterwards in Java.
        final Cursor cursor = database.query(TABLE_PURCHASES, allColumns, COLUMN_RECEIPT_ID
                + " = ?", new String[]{receiptId}, null, null, null);

        // On an empty result moveToFirst fails and isAfterLast is true, which takes the not-found
        // branch.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getPurchaseRecord: no record found for receipt id (" + receiptId + ")");
            cursor.close();
            return null;
        }
        // When several rows share the receipt id, only the first one returned is checked.
        Purchase result = cursorToPurchase(cursor);
        cursor.close();
        // The user ids are compared without regard to case; a row stored for a different user
        // returns null, exactly as if no row existed, so IapManager treats that receipt as not yet
        // fulfilled.
        if(result.getUserId() != null && result.getUserId().equalsIgnoreCase(userId)) {
            Log.d(TAG, "getPurchaseRecord: record found for receipt id (" + receiptId + ")");
            return result;
        }

        Log.d(TAG, "getPurchaseRecord: user id not match, receipt id (" + receiptId + "), "
                + "userId (" + userId + ")");
        return null;
    }

    /** Returns all purchase records. */
    public final List<Purchase> findAll() {

        final List<Purchase> purchaseRecords = new ArrayList<Purchase>();

        final Cursor cursor = database.query(TABLE_PURCHASES, allColumns, null, null, null,
                null, null);

        // The cursor starts before the first row, so moveToNext visits every row, and an empty
        // table gives an empty list rather than null.
        while(cursor.moveToNext()) {
            final Purchase record = cursorToPurchase(cursor);
            purchaseRecords.add(record);
        }
        cursor.close();
        return purchaseRecords;
    }

    /** Returns the purchase records with the given status. */
    public final List<Purchase> findAllByStatus(final PurchaseStatus purchaseStatus) {
        final List<Purchase> records = new ArrayList<Purchase>();

        // The match is exact on the stored text, so rows with any other status text are never
        // returned.
        final Cursor cursor = database.query(TABLE_PURCHASES, allColumns, COLUMN_STATUS + " = ?",
                new String[] {
                        purchaseStatus.toString(),
                }, null, null, null);

        while(cursor.moveToNext()) {
            final Purchase record = cursorToPurchase(cursor);
            records.add(record);
        }
        cursor.close();
        return records;
    }

    /** Deletes all the records in the database. */
    public final int deleteAll() {
        // Returns the number of rows removed, which is 0 for an empty table.
        return database.delete(TABLE_PURCHASES, null, null);
    }

    /**
     * Updates the purchase status; fromStatus is optional and restricts the update to records
     * in that status.
     * @return true if at least one record was updated
     */
    public boolean updatePurchaseStatus(String receiptId, PurchaseStatus fromStatus, PurchaseStatus toStatus) {
        Log.d(TAG, "updatePurchaseStatus: receiptId (" + receiptId + ")," +
                " status:(" + fromStatus + "->" + toStatus + ")");

        String whereClause = COLUMN_RECEIPT_ID + " = ?";
        String[] params = new String[] { receiptId };

        // With a null fromStatus, every row with this receipt id is updated whatever its status.
        // With a status given, for example updatePurchaseStatus("r1", PAID, FULFILLED) on a row
        // already FULFILLED, nothing matches, 0 rows are updated and false is returned.
        if(fromStatus != null) {
            whereClause = whereClause + " and " + COLUMN_STATUS + " = ?";
            params = new String[] { receiptId, fromStatus.toString() };
        }

        Date date = new Date();
        String formatedDate = DateFormat.getDateTimeInstance().format(date);

        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, toStatus.toString());
        values.put(COLUMN_UPDATED, formatedDate);

        // Every matching row is updated, not only the first, so duplicate receipt rows all change
        // together.
        int updated = database.update(TABLE_PURCHASES, values, whereClause, params);
        Log.d(TAG, "updatePurchaseStatus: updated " + updated);
        return updated > 0;
    }
}
