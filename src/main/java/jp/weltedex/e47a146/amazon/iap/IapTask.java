/*
 * Reports every locally stored PAID purchase to the backend on a background thread, one
 * form-encoded POST per record. A record counts as delivered only when post sees HTTP 200 with the
 * body "1"; it is then moved from PAID to FULFILLED in PurchaseDao and Amazon is notified, while a
 * failed post leaves it PAID for the next run. onPostExecute then broadcasts ACTION locally, with
 * RESULT set to "true" if any record was delivered and null otherwise, and IapActivity listens for
 * this.
 */
package jp.weltedex.e47a146.amazon.iap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import jp.weltedex.e47a146.common.Config;

/**
 * Posts each PAID purchase to mSendUrl in the background and marks it FULFILLED, and tells Amazon
 * so, only when the server replies HTTP 200 with the body exactly "1".
 */
public class IapTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = "IapTask";
    public static final String RESULT = "jp.weltedex.RESULT";
    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESPONSE_BODY_OK="1";

    protected Context mContext;
    protected String mAction;
    protected String mSendUrl;

    public IapTask(Context context, String sendUrl) {
        mContext = context;
        mSendUrl = sendUrl;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The task opens its own database connection here and closes it in the finally block,
        // whatever happens in between.
        PurchaseDao purchaseDao = new PurchaseDao(mContext);
        // This stays null when there are no PAID records, when every post fails, or when an
        // exception stops the loop before a success.
        String result = null;
        try {
            // The list is read once, so a record stored while the loop runs waits for a later run.
            final List<Purchase> records= purchaseDao.findAllByStatus(PurchaseDao.PurchaseStatus.PAID);

            // Connection reuse is switched off process-wide only on releases older than FROYO.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            // An exception on any record, such as an I/O error or a null field, leaves the loop at
            // the catch; records already handled stay FULFILLED and the rest stay PAID.
            for(Purchase purchaseRecord : records){
                // Each value is URL-encoded as UTF-8 so that '&' or '=' inside it cannot split
                // fields; for example the sku "a&b" is sent as "a%26b". Because of the query
                // above, status is always sent as PAID.
                if(post("uid=" + URLEncoder.encode(purchaseRecord.getUid(), "UTF-8")
                        + "&store_id=" + URLEncoder.encode(String.valueOf(Config.STORE_ID), "UTF-8")
                        + "&receipt_id=" + URLEncoder.encode(purchaseRecord.getReceiptId(), "UTF-8")
                        + "&user_id=" + URLEncoder.encode(purchaseRecord.getUserId().toString(), "UTF-8")
                        + "&product_id=" + URLEncoder.encode(purchaseRecord.getSku(), "UTF-8")
                        + "&status=" + URLEncoder.encode(purchaseRecord.getStatus().toString(), "UTF-8"))){
                    Log.d(TAG, "Platinum grant successfull: " );
                    // Requiring the current status to be PAID means a row whose status changed in
                    // the meantime is left alone.
                    purchaseDao.updatePurchaseStatus(
                            purchaseRecord.getReceiptId(),
                            PurchaseDao.PurchaseStatus.PAID,
                            PurchaseDao.PurchaseStatus.FULFILLED);
                    PurchasingService.notifyFulfillment(purchaseRecord.getReceiptId(), FulfillmentResult.FULFILLED);
                    // One success is enough to make the result "true", even if later records fail.
                    result = "true";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (purchaseDao != null) {
                purchaseDao.close();
            }
        }
        return result;
    }

    /**
     * Posts the form-encoded params to mSendUrl; true only when the server replies HTTP 200 with
     * the body "1".
     */
    protected boolean post(String params) throws IOException {
        URL url = new URL(mSendUrl);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        try {
            con.setRequestMethod("POST");
            // Redirects are not followed, so a redirect response is not treated as HTTP_OK.
            con.setInstanceFollowRedirects(false);
            // Output must be enabled before getOutputStream, or the request body cannot be
            // written.
            con.setDoOutput(true);
            OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
            osw.write(params);
            osw.flush();
            osw.close();
            con.connect();
            int resCode = con.getResponseCode();

            Log.d(TAG, "responseCode: " + resCode);

            // Any code other than 200 leaves the body empty, so the equals check below is false.
            String responseBody = "";
            if (resCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        Log.d(TAG, "line: " + line);
                        // Lines are joined without separators: a body of "1" followed by a newline
                        // still matches, but "1" and "2" on two lines become "12" and fail.
                        responseBody += line;
                    }
                }
                Log.d(TAG, "responseBody: " + responseBody);
            }
            return RESPONSE_BODY_OK.equals(responseBody);
        } finally {
            // The connection is released even when writing or reading throws.
            con.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the main thread after doInBackground, and the broadcast is sent even when
        // result is null.
        Intent intent = new Intent(ACTION);
        intent.putExtra(RESULT, result);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
