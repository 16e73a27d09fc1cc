package jp.weltedex.e47a146.billingv3;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

import jp.weltedex.e47a146.amazon.iap.IapTask;
import jp.weltedex.e47a146.common.Config;

/**
 * Posts the player's uid and every row of the purchase history, as a JSON array, to mSendUrl in
 * one request, and clears the history only when the server replies "1".
 */
public class BillingReportTask extends IapTask {

	public BillingReportTask(Context context, String sendUrl) {
		super(context, sendUrl);
	}

	@Override
	protected String doInBackground(Void... voids) {
		BillingDatabase billingDatabase = new BillingDatabase(mContext);
		Cursor c = billingDatabase.queryAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME);
		try {
			JSONArray history = new JSONArray();
			while( c.moveToNext() ) {
				JSONObject row = new JSONObject();
				for( int i=0; i<c.getColumnCount(); i++ ) {
					// Every value is sent as a string under its column name; a null value leaves
					// the key out of the row.
					row.put(c.getColumnName(i), c.getString(i));
				}
				history.put(row);
			}
			String uid = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("uid", null);
			// Without a signed-in uid, encode throws, the catch ends the task and the history
			// stays.
			if( post("uid=" + URLEncoder.encode(uid, "UTF-8") + "&store_id=" + Config.STORE_ID
					+ "&history=" + URLEncoder.encode(history.toString(), "UTF-8")) ) {
				// A refused or failed post keeps the rows, so the next report sends them again.
				billingDatabase.deleteAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			billingDatabase.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// A report grants nothing, so no purchase result is broadcast.
	}
}
