/*
 * Stand-in for the Google Play licensing library (LVL), which no registry serves. It always refuses:
 * no licence answer is stored, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

/**
 * Hides the stored licence answer from other apps; the policy's constructor takes one.
 */
public interface Obfuscator {
}
