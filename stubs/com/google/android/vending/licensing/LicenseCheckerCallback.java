/*
 * Stand-in for the Google Play licensing library (LVL), which no registry serves. It always refuses:
 * its LicenseChecker only ever calls dontAllow.
 */
package com.google.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
