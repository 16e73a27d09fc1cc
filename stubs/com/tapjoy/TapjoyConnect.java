/*
 * Stand-in for Tapjoy's SDK (an ad service, not rebuilt here): logs the connect that it is told of.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {

    public static final String TAG = "TapjoyConnect";

    /**
     * Only logs here; Tapjoy's SDK connects to its service.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, ?> flags) {
        Log.i(TAG, "requestTapjoyConnect: app " + appId + ", flags " + flags);
    }
}
