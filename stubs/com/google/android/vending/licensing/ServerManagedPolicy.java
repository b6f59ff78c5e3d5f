/*
 * Stand-in for the Google Play licensing library (LVL), which no registry serves. It always refuses:
 * no licence answer is ever granted, so this policy has nothing to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
