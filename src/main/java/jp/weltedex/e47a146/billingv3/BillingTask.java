package jp.weltedex.e47a146.billingv3;

import android.content.Context;
import android.database.Cursor;

import java.net.URLEncoder;

import jp.weltedex.e47a146.amazon.iap.IapTask;
import jp.weltedex.e47a146.common.Config;

/**
 * Posts each BILLING_OK row of the purchased table to mSendUrl in the background and moves it to
 * PLATINUM_OK only when the server replies "1"; when done it broadcasts as IapTask does.
 */
public class BillingTask extends IapTask {

	/**
	 * Each name here is both the column read and the request parameter name.
	 */
	private static final String[] SENT_COLUMNS = new String[] {
		BillingDatabase.BILLING_ORDER_ID_COL,
		BillingDatabase.BILLING_PRODUCT_ID_COL,
		BillingDatabase.BILLING_PURCHASE_TOKEN_COL,
		BillingDatabase.BILLING_ORIGINAL_JSON_COL,
		BillingDatabase.BILLING_SIGNATURE_COL
	};

	public BillingTask(Context context, String sendUrl) {
		super(context, sendUrl);
	}

	@Override
	protected String doInBackground(Void... voids) {
		BillingDatabase billingDatabase = new BillingDatabase(mContext);
		String result = null;
		// Rows already moved to PLATINUM_OK are not sent again.
		Cursor c = billingDatabase.queryBybillingState(BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK);
		try {
			while( c.moveToNext() ) {
				// A null value throws and ends the loop, as in IapTask.
				String params = "uid=" + URLEncoder.encode(c.getString(c.getColumnIndexOrThrow(BillingDatabase.BILLING_UUID_COL)), "UTF-8")
						+ "&store_id=" + Config.STORE_ID;
				for( String column : SENT_COLUMNS ) {
					params += "&" + column + "=" + URLEncoder.encode(c.getString(c.getColumnIndexOrThrow(column)), "UTF-8");
				}
				// A refused row stays BILLING_OK for a later run, and the loop goes on to the next
				// row.
				if( post(params) ) {
					billingDatabase.updateBillingState(c.getLong(c.getColumnIndexOrThrow(BillingDatabase.BILLING_ID_COL)), BillingDatabase.BILLING_STATE_PLATINUM_OK, "BillingTask");
					// "true" once any row was granted. If none was, null, and IapTask's broadcast
					// carries that.
					result = "true";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			billingDatabase.close();
		}
		return result;
	}
}
