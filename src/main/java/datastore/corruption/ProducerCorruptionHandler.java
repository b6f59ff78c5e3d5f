/*
 * Recovers from corrupt stored data by handing the CorruptionException to a function supplied by
 * the caller and returning whatever it produces as the replacement value. The function runs
 * directly, and the continuation goes unused.
 */
package datastore.corruption;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ProducerCorruptionHandler implements CorruptionHandler {
    private final Function1<CorruptionException, Object> producer;

    public ProducerCorruptionHandler(Function1 producer) {
        // A null function is rejected here at construction, so handleCorruption can invoke it
        // without a check.
        Intrinsics.checkNotNullParameter(producer, "produceNewData");
        this.producer = producer;
    }

    @Override
    public Object handleCorruption(CorruptionException error, Continuation continuation) {
        return this.producer.invoke(error);
    }
}
