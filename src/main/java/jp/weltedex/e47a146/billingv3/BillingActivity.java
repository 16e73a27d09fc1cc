/*
 * Abstract base activity that runs an in-app billing flow through IabHelper when Config.STORE_ID
 * is 1, and skips setup, the receiver and every exec method otherwise. onCreate fills the
 * response-code message table, opens BillingDatabase and starts asynchronous helper setup; on
 * success it queries the inventory and consumes each owned purchase that is neither a subscription
 * nor the "platinum_manage" SKU. execBilling and execBillingSubs record a start row with a fresh
 * payload and launch the purchase flow, whose result comes back through onActivityResult into
 * mPurchaseFinishedListener and then a consume listener. Successful consumes write to both billing
 * tables and start a BillingTask with the subclass's finish URL; failures go to history only and
 * are shown through complain. Subclasses supply the key, both URLs and updateUi, which runs when a
 * local "jp.weltedex.BILLING" broadcast carries a result.
 */
package jp.weltedex.e47a146.billingv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.tapjoy.TapjoyConnect;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import jp.weltedex.e47a146.R;
import jp.weltedex.e47a146.common.Config;

public abstract class BillingActivity extends Activity {

	public static final String TAG = "BillingActivity";

	/**
	 * Maps IabResult response codes to localized messages for complain: codes 0 to 8 except 2,
	 * plus -1001 through -1010. Any other code falls back to unknown_msgs. Filled only when
	 * STORE_ID is 1.
	 */
	protected SparseArray<String> mResMessages;

	// IabHelperクラスの変数
	// The helper object
	protected IabHelper mHelper;
	/**
	 * Payload of the latest purchase launch, a random UUID with its dashes removed (32 hex
	 * characters). Failure rows in history copy it.
	 */
	protected String mPayload;
	protected BillingDatabase mBillingDatabase;
	protected LocalBroadcastManager mLocalBroadcastManager;

	// 独自の識別用番号
	protected static final int RC_REQUEST = 10001; // arbitrary

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything below, mHelper and mBillingDatabase included, exists only for store 1. With
		// another store these fields stay null, which is why the lifecycle and exec methods repeat
		// the same check.
		if( Config.STORE_ID == 1 ) {

			mResMessages = new SparseArray<String>();
			mResMessages.put(0, getString(R.string.iab_msgs_0));
			mResMessages.put(1, getString(R.string.iab_msgs_1));
			mResMessages.put(3, getString(R.string.iab_msgs_3));
			mResMessages.put(4, getString(R.string.iab_msgs_4));
			mResMessages.put(5, getString(R.string.iab_msgs_5));
			mResMessages.put(6, getString(R.string.iab_msgs_6));
			mResMessages.put(7, getString(R.string.iab_msgs_7));
			mResMessages.put(8, getString(R.string.iab_msgs_8));
			mResMessages.put(-1001, getString(R.string.iabhelper_msgs_minus_1001));
			mResMessages.put(-1002, getString(R.string.iabhelper_msgs_minus_1002));
			mResMessages.put(-1003, getString(R.string.iabhelper_msgs_minus_1003));
			mResMessages.put(-1004, getString(R.string.iabhelper_msgs_minus_1004));
			mResMessages.put(-1005, getString(R.string.iabhelper_msgs_minus_1005));
			mResMessages.put(-1006, getString(R.string.iabhelper_msgs_minus_1006));
			mResMessages.put(-1007, getString(R.string.iabhelper_msgs_minus_1007));
			mResMessages.put(-1008, getString(R.string.iabhelper_msgs_minus_1008));
			mResMessages.put(-1009, getString(R.string.iabhelper_msgs_minus_1009));
			mResMessages.put(-1010, getString(R.string.iabhelper_msgs_minus_1010));

			// Called before the helper exists, so a subclass must be able to return the key
			// without any billing state.
			String base64EncodedPublicKey = getBase64EncodedPublicKey();

			mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
			// The database must be built before the helper, because the helper constructor takes
			// it.
			mBillingDatabase = new BillingDatabase(this);

			// Create the helper, passing it our context and the public key to verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(this, base64EncodedPublicKey, mBillingDatabase);

			// Start setup. This is asynchronous and the specified listener will be called
			// once setup completes.
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain(result);
						// A setup failure is logged to history with no purchase and no payload,
						// and no inventory query follows.
						mBillingDatabase.insertHistory(getUUID(), null, result, BillingDatabase.BILLING_STATE_BILLING_NG, "onIabSetupFinished", null);
						return;
					} else {
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						Log.d(TAG, "Setup successful. Querying inventory.");
						// execInventory uses this same listener, so leftover consumables are
						// retried on each create and on demand.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( Config.STORE_ID == 1 ) {
			// Registered here and removed in onPause, so updateUi only runs while the activity is
			// in the foreground.
			mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter("jp.weltedex.BILLING"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( Config.STORE_ID == 1 ) {
			mLocalBroadcastManager.unregisterReceiver(billingReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if( Config.STORE_ID == 1 ) {
			// very important:
			Log.d(TAG, "Destroying helper.");
			if (mHelper != null) {
				// The helper is released first, then the database is compacted on each destroy;
				// both fields are nulled so later calls can't reach them.
				mHelper.dispose();
			}
			mHelper = null;
			if( mBillingDatabase != null ) {
				mBillingDatabase.vacuum();
			}
			mBillingDatabase = null;
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain(result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// A purchase is consumed only when it is neither of item type "subs" nor the
			// platinum_manage SKU. For example, a one-time item is consumed, while a subscription
			// or platinum_manage stays owned.
			List<Purchase> purchases = inventory.getAllPurchases();
			Purchase purchase;
			for( int i=0, l=purchases.size(); i<l; i++ ) {
				purchase = purchases.get(i);
				if( purchase == null ) continue;
				if( verifyDeveloperPayload(purchase) ) {
					if( !("subs".equals(purchase.getItemType()) || "platinum_manage".equals(purchase.getSku()))) { // 消費型の購入を消費
						// Each consume is sent separately, and each result arrives at
						// mConsumeInventoryFinishedListener on its own.
						mHelper.consumeAsync(purchase, mConsumeInventoryFinishedListener);
					}
				}
			}
		}
	};

	/*
	 * TODO: verify that the developer payload of the purchase is correct. It will be
	 * the same one that you sent when initiating the purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	private IabHelper.OnConsumeFinishedListener mConsumeInventoryFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption inventory finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// A success is written to both the purchased table and history, then a BillingTask
				// starts with the finish URL.
				mBillingDatabase.insert(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_OK, "mConsumeInventoryFinishedListener.onConsumeFinished");
				Log.d(TAG, "Consumption inventory successful. Provisioning.");
				new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
			}
			else {
				// A failure goes to history only, with the payload of the latest launch, and the
				// alert is shown.
				mBillingDatabase.insertHistory(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_NG, "mConsumeInventoryFinishedListener.onConsumeFinished", mPayload);
				complain(result);
			}
			Log.d(TAG, "End consumption inventory flow.");
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				// Each failure path clears the helper's in-progress flag before returning, then
				// records state NG in history.
				mHelper.flagEndAsync();
				mBillingDatabase.insertHistory(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_NG, "onIabPurchaseFinished", mPayload);
				complain(result);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				mHelper.flagEndAsync();
				mBillingDatabase.insertHistory(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_NG, "onIabPurchaseFinished.verifyDeveloperPayload", mPayload);
				complain(result);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Subscriptions and platinum_manage stop here, with no row written and no BillingTask.
			// Any other item is consumed next, and provisioning happens in
			// mConsumeFinishedListener.
			if( "subs".equals(purchase.getItemType()) || "platinum_manage".equals(purchase.getSku()) ) {
				// 定期購入とplatinum_manageは消費しない
			}
			else if( !"subs".equals(purchase.getItemType()) ) {
				Log.d(TAG, "Starting purchase consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				mBillingDatabase.insert(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_OK, "onConsumeFinished");
				Log.d(TAG, "Consumption successful. Provisioning.");

				// Unlike the inventory path, a successful consume after a live purchase also sends
				// a Tapjoy connect request with the segmentation param iap=true.
				new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();

				Hashtable<String, Boolean> iabSegmentParam = new Hashtable<String, Boolean>();
				iabSegmentParam.put("iap", true);
				Hashtable<String, Hashtable<String, Boolean>> tapjoyParam = new Hashtable<String, Hashtable<String, Boolean>>();
				tapjoyParam.put("segmentation_params", iabSegmentParam);
				TapjoyConnect.requestTapjoyConnect(getApplicationContext(), "YOUR_TAPJOY_APP_ID" ,"YOUR_TAPJOY_SECRET_KEY", tapjoyParam);
			}
			else {
				mBillingDatabase.insertHistory(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_NG, "onConsumeFinished", mPayload);
				complain(result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	protected void execBilling(String pid) {
		if( Config.STORE_ID == 1 ) {
			Log.d(TAG, "Launching purchase flow for " + pid + ".");
			// A new payload per launch. The start row is written before the flow opens, so even an
			// abandoned purchase leaves a state 0 history row.
			mPayload = UUID.randomUUID().toString().replaceAll("-","");
			mBillingDatabase.insertHistory(getUUID(), null, null, BillingDatabase.BILLING_STATE_BILLING_START, "execBilling", mPayload);

			mHelper.launchPurchaseFlow(this, pid, RC_REQUEST, mPurchaseFinishedListener, mPayload);
		}
	}

	protected void execInventory() {
		if( Config.STORE_ID == 1 ) {
			Log.d(TAG, "Launching inventory flow.");
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}

	protected void execBillingSubs(String pid) {
		if( Config.STORE_ID == 1 ) {
			Log.d(TAG, "Launching purchase flow for " + pid + ".");
			mPayload = UUID.randomUUID().toString().replaceAll("-","");
			// This uses the same "execBilling" message as one-time purchases, so history rows for
			// the two flows carry the same message.
			mBillingDatabase.insertHistory(getUUID(), null, null, BillingDatabase.BILLING_STATE_BILLING_START, "execBilling", mPayload);
			Log.d(TAG, "Launching purchase flow for infinite gas subscription.");
			mHelper.launchSubscriptionPurchaseFlow(this, pid, RC_REQUEST, mPurchaseFinishedListener, mPayload);
		}
	}

	/**
	 * Runs the finish request again without any new purchase or database write.
	 */
	protected void execBillingRetry() {
		if( Config.STORE_ID == 1 ) {
			Log.d(TAG, "Launching execBillingRetry");
			new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
		}
	}

	protected void sendBillingReport() {
		if( Config.STORE_ID == 1 ) {
			Log.d(TAG, "Launching sendBillingReport");
			new BillingReportTask(getApplicationContext(), getBillingReportUrl()).execute();
		}
	}

	protected abstract String getBase64EncodedPublicKey();
	protected abstract String getBillingFinishUrl();
	protected abstract String getBillingReportUrl();

	/**
	 * onActivityResult handling
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with RC_REQUEST go to the helper, which returns true when it handles them. Any
		// other request code falls through to the default handling.
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Reads "uid" from the private "pref" preferences. It is null if that key was never stored,
	 * and the null is written to the uuid column as is.
	 */
	public String getUUID() {
		return super.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("uid", null);
	}

	protected abstract void updateUi();

	protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "billingReceiver onReceive");
			// extract the string from the intent
			final String result = intent.getStringExtra("jp.weltedex.RESULT");

			// Only the presence of the "jp.weltedex.RESULT" extra matters; its value is not
			// examined.
			if( result != null ) {
				updateUi();
			}
		}
	};

	protected void complain(IabResult result) {
		// For example, response -1005 shows iabhelper_msgs_minus_1005, while response 2 has no
		// entry and shows unknown_msgs.
		String message = mResMessages.get(result.getResponse());
		if( message == null ) {
			message = getString(R.string.unknown_msgs);
		}
		Log.e(TAG, "**** Error: " + message);
		alert(message);
	}

	/**
	 * The dialog has one OK button with no listener, so tapping it only dismisses the dialog.
	 */
	protected void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
