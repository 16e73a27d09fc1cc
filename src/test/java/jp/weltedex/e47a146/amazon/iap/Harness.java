package jp.weltedex.e47a146.amazon.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gamebackend.GameBackend;
import jp.weltedex.e47a146.common.Config;

/**
 * Does Android's part and the missing game screens' part for the start and the tests: starts the
 * backend stand-in and points Config at it, serves the Play billing stand-in to bindService, picks
 * the store, signs the player in, launches the activity and runs the background work. Both store
 * stand-ins begin unpaid.
 */
public class Harness {

    /** A game screen: counts the UI refreshes that the purchase layer asks for. */
    public static class Screen extends IapActivity {
        public int updates;

        @Override
        protected void updateUi() {
            // Counts the refreshes, so a test can see whether a broadcast reached the screen.
            updates++;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final PausedExecutorService background = new PausedExecutorService();
    public final GameBackend backend = new GameBackend();
    public final StandInBillingService play = new StandInBillingService(app);

    public Harness(int storeId, String uid) throws Exception {
        // Config is static, so every test sets it again before launching.
        Config.STORE_ID = storeId;
        Config.BACKEND_URL = backend.url();
        Config.GOOGLE_PLAY_PUBLIC_KEY = play.publicKey();
        PurchasingService.reset(false);
        // AsyncTasks wait in background until settle runs them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // bindService with Play's billing intent gets play's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        signIn(uid);
    }

    /** The game's sign-in: the player's uid in the "pref" preferences. */
    public void signIn(String uid) {
        // commit writes synchronously; a null uid removes the key, which signs the player out.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("uid", uid).commit();
    }

    /** Creates, starts and resumes the activity as Android does. */
    public <T extends IapActivity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).create().start().resume();
        settle();
        return controller;
    }

    /** Runs the main looper and the background work until neither has anything left. */
    public void settle() {
        // Background work posts to the main looper, and main-looper work can start new tasks, so
        // the loop runs until both are idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** Play's buy screen: hands the stand-in's answer to the activity that asked for it. */
    public void buyScreen(Activity activity) throws Exception {
        Intent data = play.buyScreen();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle();
    }
}
