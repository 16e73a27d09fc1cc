/*
 * Wraps Google Play's in-app billing service, version 3, through its AIDL binder. startSetup binds
 * the service and must report success first, since the purchase, inventory and consume paths use
 * mService without checking it. A purchase takes two steps: launchPurchaseFlow records the request
 * code, item type and listener, then handleActivityResult matches the activity result against
 * them, checks the RSA signature and calls the listener once. Inventory and consume work runs on
 * AsyncTasks that report on the main thread.
 */
package jp.weltedex.e47a146.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks version 3 of the Google Play billing service: setup, purchase flows, inventory and
 * consumption. Every result comes back as an IabResult on the main thread.
 */
public class IabHelper {

	public static final String TAG = "IabHelper";

	// Billing response codes of the service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also reported by startSetup when bindService refuses the intent, so a device without the
	 * service looks like one where billing is unavailable.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative, so none equals 0 and IabResult.isSuccess reports each as a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	// Keys of the service's bundles and intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * getPurchases returns this key when more owned items remain; queryInventoryAsync sends it
	 * back to fetch the next page.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	protected Context mContext;
	protected String mSignatureBase64;
	protected BillingDatabase mBillingDatabase;
	/**
	 * Null until onServiceConnected and again after a disconnect or dispose; the purchase,
	 * inventory and consume paths dereference it unchecked.
	 */
	protected IInAppBillingService mService;
	/**
	 * Kept for dispose to unbind; set to null when bindService fails, so dispose skips
	 * unbindService for a connection that was never bound.
	 */
	protected ServiceConnection mServiceConn;

	// The purchase flow that waits for its activity result
	protected boolean mAsyncInProgress;
	protected int mRequestCode;
	protected String mPurchasingItemType;
	/**
	 * Non-null only between a started buy screen and its handled result, or until dispose;
	 * handleActivityResult ignores results while it is null.
	 */
	protected OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey, BillingDatabase billingDatabase) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
		mBillingDatabase = billingDatabase;
	}

	/**
	 * Binds the billing service and checks that it supports in-app billing. The listener is
	 * called once the check is done, or at once when the service cannot be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Only the inapp type is checked, for API version 3; subscription support is
					// not tested here.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Billing service disconnected.");
				// Only the binder is dropped; the connection stays registered, so dispose still
				// unbinds it.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android 5.0 and later refuse implicit intents for bindService, so the Play Store package
		// is named explicitly.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			// Called synchronously, before startSetup returns, unlike the success path.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		Log.d(TAG, "Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener gone, a buy-screen result arriving later makes handleActivityResult
		// return false.
		mPurchaseListener = null;
	}

	/** Ends the purchase flow in progress, so that another may start. */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Starts Play's buy screen for the sku; its answer comes to the activity's onActivityResult,
	 * which hands it to handleActivityResult.
	 */
	protected void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (mAsyncInProgress) {
			// Only one purchase flow may wait at a time; handleActivityResult or flagEndAsync
			// clears the flag.
			throw new IllegalStateException("Can't start a purchase flow: another one is in progress.");
		}
		IabResult result;
		try {
			// extraData goes to the service as the purchase's developer payload, which comes back
			// in the purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// The state is recorded before the buy screen starts, because its result can only
				// be matched against these fields.
				mAsyncInProgress = true;
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// The service's own code is passed through unchanged to the listener.
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		flagEndAsync();
		// Every failure is reported synchronously, with no Purchase, before launchPurchaseFlow
		// returns.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Turns the buy screen's answer into a Purchase whose signature is checked with the public
	 * key. Returns false when the request code is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			// False tells the caller the result belongs to some other request, so the activity
			// should handle it itself.
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a second delivery is ignored and the listener may
		// start a new flow at once.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK and a null Intent as a bad response. For
		// example, RESULT_OK with null data gives response -1002, so the third branch reports
		// IabResult -1002. RESULT_CANCELED with null data reports the user cancel instead, since
		// resultCode is tested first.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// The Purchase is built before the check, so a failed verification still hands it
				// to the listener alongside the failure result; a parse failure leaves it null.
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				if (!verifyPurchase(purchaseData, dataSignature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
				}
			} catch (Exception e) {
				// missing or malformed purchase data
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Lists the owned items of both types whose signatures hold, in the background. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new AsyncTask<Void, Void, Inventory>() {
			// Stays the success result unless a step below replaces it; every replacement returns
			// null, so the listener then gets a failure and no Inventory.
			IabResult mResult = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");

			@Override
			protected Inventory doInBackground(Void... params) {
				List<Purchase> purchases = new ArrayList<Purchase>();
				try {
					// Both types are queried in order; an error on the subs pass discards the
					// inapp purchases already collected.
					for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
						String continueToken = null;
						do {
							Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
							int response = ownedItems.getInt(RESPONSE_CODE);
							if (response != BILLING_RESPONSE_RESULT_OK) {
								mResult = new IabResult(response, "Error refreshing inventory (querying owned items).");
								return null;
							}
							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
							ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
							// The data and signature lists are read as parallel, index by index;
							// an item that fails verification is dropped silently without turning
							// the result into a failure.
							for (int i = 0; i < purchaseDataList.size(); i++) {
								if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
									purchases.add(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
								}
							}
							continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
						} while (!TextUtils.isEmpty(continueToken));
					}
				} catch (RemoteException e) {
					mResult = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
					return null;
				} catch (JSONException e) {
					mResult = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
					return null;
				}
				return new Inventory(purchases);
			}

			@Override
			protected void onPostExecute(Inventory inventory) {
				// onPostExecute runs on the main thread, so the listener does too.
				listener.onQueryInventoryFinished(mResult, inventory);
			}
		}.execute();
	}

	/** Consumes the purchase by its token, in the background. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				// Purchase stores an empty token when its JSON has neither token field, and such a
				// purchase is rejected here without calling the service.
				if (TextUtils.isEmpty(purchase.getToken())) {
					return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				}
				try {
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	/** True when signature is a SHA1withRSA signature of signedData by the public key. */
	protected boolean verifyPurchase(String signedData, String signature) {
		// With an empty key, every purchase and every inventory item fails verification.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key or signature.");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is expected as Base64 of an X.509 SubjectPublicKeyInfo; a bad key throws and
			// lands in the catch below.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform default charset, which is UTF-8 on Android; the bytes
			// must match exactly what was signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// a malformed key or signature
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
