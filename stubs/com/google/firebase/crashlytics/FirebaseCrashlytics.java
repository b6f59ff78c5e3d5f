/*
 * Stand-in for Firebase Crashlytics, which no registry serves. It sends nothing: it keeps in memory
 * the custom keys and the non-fatal exceptions it is given.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    /** Like Crashlytics, only the most recent eight non-fatal exceptions are kept. */
    private static final int MAX_EXCEPTIONS = 8;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new HashMap<>();
    private final Deque<Throwable> exceptions = new ArrayDeque<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (exceptions.size() == MAX_EXCEPTIONS) {
            exceptions.removeFirst();
        }
        exceptions.addLast(throwable);
    }
}
