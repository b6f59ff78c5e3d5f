package json.codec;

import kotlinx.serialization.descriptors.SerialDescriptor;

/**
 * Gives the decoder a callback to readIfAbsentImpl and keeps the callback's most recent answer in
 * lastResult.
 */
public final class OptionalFieldReader {
    private final u1.BaGg_2 decoder;
    private boolean lastResult;

    public OptionalFieldReader(SerialDescriptor descriptor) {
        this.decoder = new u1.BaGg_2(descriptor, new ReadIfAbsentReference(this));
    }

    private boolean readIfAbsentImpl(SerialDescriptor descriptor, int index) {
        // True only for an element that is required and whose type is nullable. Optional elements
        // and required non-nullable ones give false.
        boolean result = !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable();
        this.lastResult = result;
        return result;
    }

    public static final boolean readIfAbsentOf(OptionalFieldReader reader, SerialDescriptor descriptor, int index) {
        return reader.readIfAbsentImpl(descriptor, index);
    }

    public final int getCurrentIndex() {
        return this.decoder.G9d2();
    }

    public final boolean getLastResult() {
        return this.lastResult;
    }

    public final void seekTo(int index) {
        this.decoder.QPAI(index);
    }
}
