/*
 * Reacts to corrupt stored data by throwing the CorruptionException back to the caller unchanged,
 * so no replacement value is ever produced.
 */
package datastore.corruption;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;
import kotlin.coroutines.Continuation;

public final class RethrowingCorruptionHandler implements CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException error, Continuation continuation) {
        // Putting throw before the call lets the method compile without a return; sneakyThrow
        // itself always throws first.
        throw sneakyThrow(error);
    }

    // CorruptionException is checked; rethrow it unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
