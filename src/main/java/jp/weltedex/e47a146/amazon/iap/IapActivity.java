/*
 * Adds Amazon Appstore in-app purchasing on top of the billing activity, but only when
 * Config.STORE_ID is 3; with any other store every hook just defers to the superclass. onCreate
 * builds an IapManager and registers a PurchasingListener wrapping it with PurchasingService. Each
 * onResume asks the service for user data and purchase updates and registers billingReceiver for
 * IapTask.ACTION; onPause unregisters it. execBilling starts an Amazon purchase, and
 * execBillingRetry runs an IapTask that reports stored PAID purchases, whose broadcast result
 * comes back to billingReceiver.
 */
package jp.weltedex.e47a146.amazon.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;

import jp.weltedex.e47a146.billingv3.BillingActivity;
import jp.weltedex.e47a146.common.Config;

public class IapActivity extends BillingActivity {

    public static final String TAG = "IapActivity";
    protected IapManager iapManager;
    protected LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Store id 3 is the Amazon Appstore
        if( Config.STORE_ID == 3 ) {
            // The broadcast manager and the IapManager are created only in this branch, so they
            // stay null for other stores and every later use sits behind the same STORE_ID check.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            setupIAPOnCreate();
        }
    }

    private void setupIAPOnCreate() {
        // IapManager takes this activity and opens its own PurchaseDao with the application
        // context.
        iapManager = new IapManager(this);

        PurchasingListener purchasingListener = new PurchasingListener(iapManager);
        Log.d(TAG, "onCreate: registering PurchasingListener");
        // Registration happens in onCreate, before onResume sends the first getUserData and
        // getPurchaseUpdates requests.
        PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
        Log.d(TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if( Config.STORE_ID == 3 ) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( Config.STORE_ID == 3 ) {
            Log.d(TAG, "onResume: call getUserData");
            PurchasingService.getUserData();

            Log.d(TAG, "onResume: getPurchaseUpdates");
            // Passing false asks only for updates since the previous call rather than a full
            // history.
            PurchasingService.getPurchaseUpdates(false);

            // Registered in onResume and removed in onPause, so the calls stay paired; results
            // broadcast while the activity is paused are not received.
            mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter(IapTask.ACTION));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( Config.STORE_ID == 3 ) {
            mLocalBroadcastManager.unregisterReceiver(billingReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( Config.STORE_ID == 3 ) {
        }
    }

    @Override
    protected void updateUi() {

    }

    @Override
    protected String getBase64EncodedPublicKey() {
        return Config.GOOGLE_PLAY_PUBLIC_KEY;
    }

    @Override
    protected String getBillingFinishUrl() {
        return Config.BACKEND_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_android.php";
    }

    @Override
    protected String getBillingReportUrl() {
        return Config.BACKEND_URL + "/rewrite/index.php?rewrite=api/billing_report_android.php";
    }

    protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "billingReceiver onReceive");
            // IapTask sends "true" when at least one purchase was reported and null otherwise, so
            // updateUi runs only after a successful report.
            String result= intent.getStringExtra(IapTask.RESULT);
            if (result != null) {
                updateUi();
            }
        }
    };

    @Override
    protected void execBilling(String sku) {
        // The superclass step always runs first; the Amazon purchase request follows only for
        // store 3.
        super.execBilling(sku);

        if( Config.STORE_ID == 3 ) {
            // The RequestId is only logged; the purchase outcome arrives later through the
            // registered listener.
            RequestId requestId = PurchasingService.purchase(sku);
            Log.d(TAG, "execBilling: requestId (" + requestId + ")");
        }
    }

    @Override
    protected void execBillingRetry(){
        super.execBillingRetry();
        if( Config.STORE_ID == 3 ) {
            // A retry re-sends every stored PAID record, not just the latest purchase; records
            // already FULFILLED are left out by the task's status query.
            new IapTask(getApplicationContext(), getBillingFinishUrl()).execute();
        }
    }

    public void showMessage(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
