/*
 * Stand-in for the Google Play licensing library (LVL), which no registry serves. It always refuses:
 * NOT_LICENSED is the only answer its LicenseChecker gives.
 */
package com.google.android.vending.licensing;

/**
 * Licence answers, with LVL's values.
 */
public interface Policy {
    /** The server found no licence for this user. */
    int NOT_LICENSED = 0x0231;
}
