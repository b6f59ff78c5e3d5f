/*
 * Stand-in for the Google Play licensing library (LVL), which no registry serves. It always refuses:
 * no licence answer is stored, so the salt, package and device id are not used.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
