/*
 * Wraps the absent-element check of OptionalFieldReader as a two-argument Kotlin function so
 * ElementMarker can call it. invoke unboxes the descriptor and the index, then routes the call to
 * readIfAbsentOf on the receiver reader.
 */
package json.codec;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.descriptors.SerialDescriptor;

final class ReadIfAbsentReference extends FunctionReferenceImpl implements Function2 {
    ReadIfAbsentReference(Object receiver) {
        // The arguments give the arity 2, the reader as receiver, and the owner, name and JVM
        // signature that describe the referenced method.
        super(2, receiver, OptionalFieldReader.class, "readIfAbsent", "readIfAbsent(Lkotlinx/serialization/descriptors/SerialDescriptor;I)Z", 0);
    }

    @Override
    public Object invoke(Object descriptor, Object index) {
        // The index arrives boxed, so it is unwrapped through Number before the typed call.
        return this.invokeReadIfAbsent((SerialDescriptor)descriptor, ((Number)index).intValue());
    }

    public final Boolean invokeReadIfAbsent(SerialDescriptor descriptor, int index) {
        Intrinsics.checkNotNullParameter(descriptor, "p0");
        return OptionalFieldReader.readIfAbsentOf((OptionalFieldReader)this.receiver, descriptor, index);
    }
}
