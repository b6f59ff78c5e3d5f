/*
 * Stand-in for the Google Play licensing library (LVL), which no registry serves. It always refuses:
 * there is no licence server behind it, so every check is answered NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Answers each check like a licence server that refuses: the callback's dontAllow(NOT_LICENSED)
 * runs later on the checker's own background thread, where LVL delivers a server answer.
 */
public class LicenseChecker {
    private final Handler handler;

    /** The policy and key are not used: no answer is ever checked or stored. */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        HandlerThread thread = new HandlerThread("background thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
