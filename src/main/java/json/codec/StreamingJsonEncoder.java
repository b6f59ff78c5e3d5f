/*
 * Encodes one value with the given serializer into writer. It starts an EncoderImpl in
 * WriteMode.OBJ with an empty v1.BaGg_2 array that has one slot per WriteMode entry. The value
 * itself is not null-checked.
 */
package json.codec;

import kotlin.jvm.internal.Intrinsics;

public abstract class StreamingJsonEncoder {
    public static final void encode(v1.Vk8L_2 json, JsonOutput writer, q1.funV_2 serializer, Object value) {
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(writer, "writer");
        Intrinsics.checkNotNullParameter(serializer, "serializer");
        (new EncoderImpl(writer, json, WriteMode.OBJ, new v1.BaGg_2[WriteMode.getEntries().size()]))
                .encodeObject(serializer, value);
    }
}
