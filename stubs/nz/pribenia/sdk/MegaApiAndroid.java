/*
 * Stand-in for the MEGA SDK's MegaApiAndroid, written for this project (the SDK needs its native library and
 * the MEGA service, neither of which can be had). As in the SDK, it calls the listeners on the main looper.
 */
package nz.pribenia.sdk;

import android.os.Handler;
import android.os.Looper;

public class MegaApiAndroid extends MegaApiJava {
    public MegaApiAndroid(String appKey, String userAgent, String basePath) {
        super(appKey, userAgent, basePath);
    }

    /** Posts to the main looper. Public here: the app calls it from its own packages and waits for the runnable. */
    @Override
    public void runCallback(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
