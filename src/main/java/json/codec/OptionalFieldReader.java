/*
 * Tracks which elements of a descriptor have been read, using an ElementMarker. The marker calls
 * back through ReadIfAbsentReference into readIfAbsentImpl to decide whether an unread element may
 * be filled in as absent. Each such answer is also kept in lastResult.
 */
package json.codec;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.ElementMarker;

public final class OptionalFieldReader {
    private final ElementMarker decoder;
    private boolean lastResult;

    public OptionalFieldReader(SerialDescriptor descriptor) {
        this.decoder = new ElementMarker(descriptor, new ReadIfAbsentReference(this));
    }

    private boolean readIfAbsentImpl(SerialDescriptor descriptor, int index) {
        // The answer is true only for a required element whose type is nullable. A non-optional
        // nullable element gives true; an optional element, or any non-nullable one, gives false.
        boolean result = !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable();
        this.lastResult = result;
        return result;
    }

    public static final boolean readIfAbsentOf(OptionalFieldReader reader, SerialDescriptor descriptor, int index) {
        return reader.readIfAbsentImpl(descriptor, index);
    }

    public final int getCurrentIndex() {
        // This is the next index the marker has not yet marked as read.
        return this.decoder.nextUnmarkedIndex();
    }

    public final boolean getLastResult() {
        return this.lastResult;
    }

    public final void seekTo(int index) {
        this.decoder.mark(index);
    }
}
