/*
 * Appends JSON pieces to a JsonOutput and carries an active flag that callers can switch; nothing
 * written here depends on that flag. Ints are widened and sent through writeLong, booleans and
 * doubles are appended as their String.valueOf text, and strings go through appendQuoted.
 */
package json.codec;

import kotlin.jvm.internal.Intrinsics;

public class JsonWriter {
    private boolean active = true;
    final public JsonOutput writer;

    public JsonWriter(JsonOutput writer) {
        this.writer = writer;
    }

    final public void writeChar(char c) {
        this.writer.append(c);
    }

    final public void writeRaw(String v) {
        Intrinsics.checkNotNullParameter(v, "v");
        this.writer.append(v);
    }

    /**
     * Output goes straight into writer, so flush and close have nothing to do here.
     */
    public void flush() {

    }

    public void deactivate() {
        this.active = false;
    }

    public void writeLong(long value) {
        this.writer.writeLong(value);
    }

    public void writeBoolean(boolean value) {
        // A boolean is appended as the bare word true or false, without quotes.
        this.writer.append(String.valueOf(value));
    }

    public final boolean isActive() {
        return active;
    }

    public void activate() {
        this.active = true;
    }

    public void writeString(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.writer.appendQuoted(value);
    }

    public void markInactive() {
        this.active = false;
    }

    /**
     * Subclasses can set the flag directly instead of using activate or deactivate.
     */
    final protected void setActiveFlag(boolean active) {
        this.active = active;
    }

    public void writeInt(int value) {
        this.writer.writeLong((long)value);
    }

    public void close() {
    }

    public void writeDouble(double value) {
        this.writer.append(String.valueOf(value));
    }
}
