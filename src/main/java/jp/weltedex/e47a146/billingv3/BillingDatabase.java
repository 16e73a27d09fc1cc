/*
 * Keeps billing records in the SQLite file billing.db, in two tables with the same columns.
 * "purchased" holds one row per completed purchase as its latest state, and "purchasedHistory" is
 * an append-only log of every start, failure and state change. insert writes the same values to
 * both in one transaction, and insertHistory writes only to history, allowing a null purchase or
 * result. updateBillingState rewrites the state of a purchased row and appends a history copy. The
 * constructor opens one writable handle, mDb, that every method shares until close; timestamps are
 * text in the device locale's date-time format.
 */
package jp.weltedex.e47a146.billingv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;

public class BillingDatabase {

	public static final String TAG = "BillingDatabase";
	
	public static final String DATABASE_NAME = "billing.db";
	public static final int DATABASE_VERSION = 1;

	public static final String BILLING_ID_COL = "_id";
	public static final String BILLING_UUID_COL = "uuid";
	public static final String BILLING_ITEM_TYPE_COL = "item_type";
	public static final String BILLING_ORDER_ID_COL = "order_id";
	public static final String BILLING_PACKAGE_NAME_COL = "package_name";
	public static final String BILLING_PRODUCT_ID_COL = "product_id";
	public static final String BILLING_PURCHASE_TIME_COL = "purchase_time";
	public static final String BILLING_PURCHASE_STATE_COL = "purchase_state";
	public static final String BILLING_DEVELOPER_PAYLOAD_COL = "developer_payload";
	public static final String BILLING_PURCHASE_TOKEN_COL = "purchase_token";
	/** 領収書詳細 **/
	public static final String BILLING_ORIGINAL_JSON_COL = "original_json";
	public static final String BILLING_SIGNATURE_COL = "signature";

	/** Helperから戻されたレスポンス **/
	public static final String BILLING_IAB_RESULT_RESPONSE_COL = "iab_result_response";
	public static final String BILLING_IAB_RESULT_MESSAGE_COL = "iab_result_message";

	public static final String BILLING_BILLING_STATE_COL = "billing_state";

	public static final String BILLING_BILLING_MESSAGE_COL = "billing_message";

	public static final String BILLING_BILLING_VERSION_COL = "billing_version";
	
	public static final String BILLING_CREATED_COL = "created";
	public static final String BILLING_UPDATED_COL = "updated";
	
	/**
	 * The activity writes NG on failures, START when a purchase flow is launched, and OK after a
	 * successful consume.
	 */
	public final static int BILLING_STATE_BILLING_NG		= -1;
	public final static int BILLING_STATE_BILLING_START		= 0;
	public final static int BILLING_STATE_BILLING_OK		= 10;
	public final static int BILLING_STATE_PLATINUM_OK		= 20;
	
	public static final String BILLING_TABLE_NAME = "purchased";
	public static final String BILLING_HISTORY_TABLE_NAME = "purchasedHistory";
	public static final String REPORT_HISTORY_TABLE_NAME = "sentReportHistory";

	/**
	 * The projection used by every query. Its order differs from the table definition (state comes
	 * before the result message here), so callers should read columns by name with
	 * getColumnIndexOrThrow, as updateBillingState does.
	 */
	public static final String[] BILLING_COLUMNS = new String[] {
		BILLING_ID_COL,
		BILLING_UUID_COL,
		BILLING_ITEM_TYPE_COL,
		BILLING_ORDER_ID_COL,
		BILLING_PACKAGE_NAME_COL,
		BILLING_PRODUCT_ID_COL,
		BILLING_PURCHASE_TIME_COL,
		BILLING_PURCHASE_STATE_COL,
		BILLING_DEVELOPER_PAYLOAD_COL,
		BILLING_PURCHASE_TOKEN_COL,
		BILLING_ORIGINAL_JSON_COL,
		BILLING_SIGNATURE_COL,
		BILLING_IAB_RESULT_RESPONSE_COL,
		BILLING_BILLING_STATE_COL,
		BILLING_IAB_RESULT_MESSAGE_COL,
		BILLING_BILLING_MESSAGE_COL,
		BILLING_BILLING_VERSION_COL,
		BILLING_CREATED_COL,
		BILLING_UPDATED_COL
	};

	private DatabaseHelper mDatabaseHelper;
	/**
	 * One connection from getWritableDatabase, kept for the object's life. Transactions in insert
	 * and updateBillingState run on it.
	 */
	private SQLiteDatabase mDb;

	public BillingDatabase(Context ctx) {
		mDatabaseHelper = new DatabaseHelper(ctx);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public long insert(String uuid,
			Purchase purchase,
			IabResult iabResult,
			int billingState,
			String billingMessage) {
		Date date = new Date();
		// created and updated get the same string, formatted in the device locale and stored as
		// TEXT.
		String dateStr = DateFormat.getDateTimeInstance().format(date);

		ContentValues values = new ContentValues();
		values.put(BILLING_UUID_COL, uuid);
		// purchase and iabResult must both be non-null here, unlike insertHistory, since each
		// getter is called unconditionally.
		values.put(BILLING_ITEM_TYPE_COL, purchase.getItemType());
		values.put(BILLING_ORDER_ID_COL, purchase.getOrderId());
		values.put(BILLING_PACKAGE_NAME_COL, purchase.getPackageName());
		values.put(BILLING_PRODUCT_ID_COL, purchase.getSku());
		values.put(BILLING_PURCHASE_TIME_COL, purchase.getPurchaseTime());
		values.put(BILLING_PURCHASE_STATE_COL, purchase.getPurchaseState());
		values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchase.getDeveloperPayload());
		values.put(BILLING_PURCHASE_TOKEN_COL, purchase.getToken());
		values.put(BILLING_ORIGINAL_JSON_COL, purchase.getOriginalJson());
		values.put(BILLING_SIGNATURE_COL, purchase.getSignature());
		values.put(BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponse());
		values.put(BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getMessage());
		values.put(BILLING_BILLING_STATE_COL, billingState);
		values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
		// The constant 3 is stored in billing_version on every row this class writes.
		values.put(BILLING_BILLING_VERSION_COL, 3);
		values.put(BILLING_CREATED_COL, dateStr);
		values.put(BILLING_UPDATED_COL, dateStr);

		// Both inserts share one transaction. If either throws, setTransactionSuccessful is
		// skipped, endTransaction rolls both back and the exception propagates. On success the
		// purchased row id is returned, and that id is what updateBillingState expects.
		mDb.beginTransaction();

		long rowId = -1;
		try {
			// 最新のステータスをセット
			rowId = mDb.insertOrThrow(BILLING_TABLE_NAME, null, values);
			// 履歴へ登録
			mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
			mDb.setTransactionSuccessful();

		} finally {
			if( mDb.inTransaction() ) mDb.endTransaction();
		}

		return rowId;
	}

	/**
	 * insertHistory
	 * 履歴のみに記録されるinsertメソッド
	 */
	public long insertHistory(String uuid,
			Purchase purchase,
			IabResult iabResult,
			int billingState,
			String billingMessage,
			String developerPayload) {
		Date date = new Date();
		String dateStr = DateFormat.getDateTimeInstance().format(date);

		ContentValues values = new ContentValues();
		values.put(BILLING_UUID_COL, uuid);
		// With a purchase, all receipt fields are copied. Without one, only a non-empty payload is
		// kept. For example, execBilling passes a null purchase and its payload, so its row holds
		// uuid, payload, state 0 and message.
		if( purchase != null ) {
			values.put(BILLING_ITEM_TYPE_COL, purchase.getItemType());
			values.put(BILLING_ORDER_ID_COL, purchase.getOrderId());
			values.put(BILLING_PACKAGE_NAME_COL, purchase.getPackageName());
			values.put(BILLING_PRODUCT_ID_COL, purchase.getSku());
			values.put(BILLING_PURCHASE_TIME_COL, purchase.getPurchaseTime());
			values.put(BILLING_PURCHASE_STATE_COL, purchase.getPurchaseState());
			values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchase.getDeveloperPayload());
			values.put(BILLING_PURCHASE_TOKEN_COL, purchase.getToken());
			values.put(BILLING_ORIGINAL_JSON_COL, purchase.getOriginalJson());
			values.put(BILLING_SIGNATURE_COL, purchase.getSignature());
		}
		else if( !TextUtils.isEmpty(developerPayload) ){
			// 購入情報が無い場合はペイロードのみ記録
			values.put(BILLING_DEVELOPER_PAYLOAD_COL, developerPayload);
		}

		// With a null result, the response and message columns are left NULL.
		if( iabResult != null ) {
			values.put(BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponse());
			values.put(BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getMessage());
		}
		values.put(BILLING_BILLING_STATE_COL, billingState);
		values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
		values.put(BILLING_BILLING_VERSION_COL, 3);
		values.put(BILLING_CREATED_COL, dateStr);
		values.put(BILLING_UPDATED_COL, dateStr);

		// Returns the new history row id. insertOrThrow throws on a constraint or SQL error
		// instead of returning -1.
		return mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
	}

	/**
	 * updateBillingState
	 * 状態を更新し、履歴へ登録する
	 */
	public synchronized void updateBillingState(long _id, int billingState, String billingMessage) {
		Date date = new Date();
		String dateStr = DateFormat.getDateTimeInstance().format(date);

		// Cursorで最新ステータスを引き出す
		Cursor c = queryByPK(BILLING_TABLE_NAME, _id);
		c.moveToNext();

		// 更新用
		ContentValues values = new ContentValues();
		values.put(BILLING_BILLING_STATE_COL, billingState);
		values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
		values.put(BILLING_UPDATED_COL, dateStr);

		// 履歴登録値(PKなし)
		ContentValues hisVals = new ContentValues();
		// The history copy takes the receipt fields from the current row but not the IAB result
		// columns, so history rows written here leave those NULL.
		hisVals.put(BILLING_UUID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_UUID_COL)));
		hisVals.put(BILLING_ITEM_TYPE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ITEM_TYPE_COL)));
		hisVals.put(BILLING_ORDER_ID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ORDER_ID_COL)));
		hisVals.put(BILLING_PACKAGE_NAME_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PACKAGE_NAME_COL)));
		hisVals.put(BILLING_PRODUCT_ID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PRODUCT_ID_COL)));
		hisVals.put(BILLING_PURCHASE_TIME_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_TIME_COL)));
		hisVals.put(BILLING_PURCHASE_STATE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_STATE_COL)));
		hisVals.put(BILLING_DEVELOPER_PAYLOAD_COL, c.getString(c.getColumnIndexOrThrow(BILLING_DEVELOPER_PAYLOAD_COL)));
		hisVals.put(BILLING_PURCHASE_TOKEN_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_TOKEN_COL)));
		hisVals.put(BILLING_ORIGINAL_JSON_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ORIGINAL_JSON_COL)));
		hisVals.put(BILLING_SIGNATURE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_SIGNATURE_COL)));
		hisVals.put(BILLING_BILLING_STATE_COL, billingState);
		hisVals.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
		hisVals.put(BILLING_BILLING_VERSION_COL, 3);
		hisVals.put(BILLING_CREATED_COL, dateStr);
		hisVals.put(BILLING_UPDATED_COL, dateStr);
		c.close();

		mDb.beginTransaction();

		try {
			// 最新のステータスを更新
			mDb.update(BILLING_TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(_id)});
			// 履歴へ登録
			mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, hisVals);
			mDb.setTransactionSuccessful();

		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back both the update and the
			// history insert.
			mDb.endTransaction();
		}
	}

	/**
	 * Returns at most one row, because _id is the primary key. The caller must close the cursor.
	 */
	public Cursor queryByPK(String TABLE_NAME, long _id) {
		return mDb.query(TABLE_NAME, BILLING_COLUMNS,
				BILLING_ID_COL + " = ?",
				new String[]{String.valueOf(_id)},
				null, null, null);
	}

	public Cursor queryAll(String TABLE_NAME) {
		return mDb.query(TABLE_NAME, BILLING_COLUMNS,
				null, null, null, null, null);
	}

	/**
	 * The state is bound as a string argument; for example, 10 becomes "10" and matches the
	 * INTEGER column through SQLite type affinity.
	 */
	public Cursor queryBybillingState(String TABLE_NAME, int billingState) {
		return mDb.query(TABLE_NAME, BILLING_COLUMNS,
				BILLING_BILLING_STATE_COL + " = ?",
				new String[]{String.valueOf(billingState)},
				null, null, null);
	}

	/**
	 * A null where clause deletes every row of the named table.
	 */
	public void deleteAll(String TABLE_NAME) {
		mDb.delete(TABLE_NAME, null, null);
	}

	/**
	 * 不要領域掃除
	 */
	public void vacuum() {
		// VACUUM rebuilds the file to reclaim free pages. SQLite rejects it inside an open
		// transaction, so it must not run during insert or updateBillingState.
		mDb.execSQL("vacuum;");
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			createTables(db);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if( newVersion != DATABASE_VERSION ) {
				db.execSQL("DROP TABLE IF EXISTS " + BILLING_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + BILLING_HISTORY_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + REPORT_HISTORY_TABLE_NAME);
				createTables(db);
			}
		}

		/**
		 * _id is INTEGER PRIMARY KEY, so SQLite assigns each table its own row ids. A history
		 * row's id is unrelated to the purchased row it copies.
		 */
		private void createTables(SQLiteDatabase db) {
			db.execSQL(
					"CREATE TABLE " + BILLING_TABLE_NAME + "("
					+ BILLING_ID_COL + " INTEGER PRIMARY KEY, "
					+ BILLING_UUID_COL + " TEXT, "
					+ BILLING_ITEM_TYPE_COL + " TEXT, "
					+ BILLING_ORDER_ID_COL + " TEXT, "
					+ BILLING_PACKAGE_NAME_COL + " TEXT, "
					+ BILLING_PRODUCT_ID_COL + " TEXT, "
					+ BILLING_PURCHASE_TIME_COL + " INTEGER, "
					+ BILLING_PURCHASE_STATE_COL + " INTEGER, "
					+ BILLING_DEVELOPER_PAYLOAD_COL + " TEXT, "
					+ BILLING_PURCHASE_TOKEN_COL + " TEXT, "
					+ BILLING_ORIGINAL_JSON_COL + " TEXT, "
					+ BILLING_SIGNATURE_COL + " TEXT, "
					+ BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER, "
					+ BILLING_IAB_RESULT_MESSAGE_COL + " TEXT, "
					+ BILLING_BILLING_STATE_COL + " INTEGER, "
					+ BILLING_BILLING_MESSAGE_COL + " TEXT, "
					+ BILLING_BILLING_VERSION_COL + " INTEGER, "
					+ BILLING_CREATED_COL + " TEXT, "
					+ BILLING_UPDATED_COL + " TEXT)");

			db.execSQL(
					"CREATE TABLE " + BILLING_HISTORY_TABLE_NAME + "("
					+ BILLING_ID_COL + " INTEGER PRIMARY KEY, "
					+ BILLING_UUID_COL + " TEXT, "
					+ BILLING_ITEM_TYPE_COL + " TEXT, "
					+ BILLING_ORDER_ID_COL + " TEXT, "
					+ BILLING_PACKAGE_NAME_COL + " TEXT, "
					+ BILLING_PRODUCT_ID_COL + " TEXT, "
					+ BILLING_PURCHASE_TIME_COL + " INTEGER, "
					+ BILLING_PURCHASE_STATE_COL + " INTEGER, "
					+ BILLING_DEVELOPER_PAYLOAD_COL + " TEXT, "
					+ BILLING_PURCHASE_TOKEN_COL + " TEXT, "
					+ BILLING_ORIGINAL_JSON_COL + " TEXT, "
					+ BILLING_SIGNATURE_COL + " TEXT, "
					+ BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER, "
					+ BILLING_IAB_RESULT_MESSAGE_COL + " TEXT, "
					+ BILLING_BILLING_STATE_COL + " INTEGER, "
					+ BILLING_BILLING_MESSAGE_COL + " TEXT, "
					+ BILLING_BILLING_VERSION_COL + " INTEGER, "
					+ BILLING_CREATED_COL + " TEXT, "
					+ BILLING_UPDATED_COL + " TEXT)");
		}
	}
}
