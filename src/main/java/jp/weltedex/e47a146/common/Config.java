package jp.weltedex.e47a146.common;

/**
 * Build settings: which store runs, and where the purchase layer finds the game's backend and the
 * Google Play key.
 */
public class Config {

    /** 1: Google Play (BillingActivity's flow), 3: Amazon Appstore (IapActivity's flow). */
    public static int STORE_ID = 3;

    /** Base URL of the game's backend, which grants the purchases. */
    public static String BACKEND_URL = "https://app-server.example";

    /** Base64 public key of the app's Google Play licence; none in this build. */
    public static String GOOGLE_PLAY_PUBLIC_KEY = null;
}
