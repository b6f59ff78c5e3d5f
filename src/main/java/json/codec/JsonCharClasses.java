/*
 * Builds two lookup tables for a JSON codec once, in the static block. escapeChars maps the letter
 * after a backslash to the character it stands for. charTypes gives each low ASCII code a token
 * class byte. INSTANCE exists so the private instance initializers can run, with escapes set up
 * before character types.
 */
package json.codec;

public final class JsonCharClasses {
    public static final JsonCharClasses INSTANCE = new JsonCharClasses();
    /**
     * Indices run from 0 to 116, so 't' is the highest letter stored; putEscape never writes 'u'.
     */
    public static final char[] escapeChars = new char[117];
    /**
     * The size is the code of '~', 126, so indices 0 to 125 are valid.
     */
    public static final byte[] charTypes = new byte['~'];

    private JsonCharClasses() {
    }

    static {
        INSTANCE.initEscapes();
        INSTANCE.initCharTypes();
    }

    private final void initCharTypes() {
        // Every code below 33 starts as class 127; the whitespace codes are overwritten with 3
        // afterwards, so this loop must come first.
        for(int i = 0; i < 33; ++i) {
            this.setCharType(i, (byte) 127);
        }

        // whitespace
        this.setCharType(9, (byte) 3);
        this.setCharType(10, (byte) 3);
        this.setCharType(13, (byte) 3);
        this.setCharType(32, (byte) 3);
        this.setSpecialCharType(',', (byte) 4);
        this.setSpecialCharType(':', (byte) 5);
        this.setSpecialCharType('{', (byte) 6);
        this.setSpecialCharType('}', (byte) 7);
        this.setSpecialCharType('[', (byte) 8);
        this.setSpecialCharType(']', (byte) 9);
        this.setSpecialCharType('"', (byte) 1);
        this.setSpecialCharType('\\', (byte) 2);
    }

    private final void setCharType(int index, byte type) {
        charTypes[index] = type;
    }

    private final void setEscapeMapping(char c, char value) {
        this.putEscape(c, value);
    }

    private final void putEscape(int code, char value) {
        if (value != 'u') {
            // The table is indexed by the escape letter, not by the character: putEscape(10, 'n')
            // stores escapeChars['n'] = 10, a newline.
            escapeChars[value] = (char)code;
        }

    }

    private final void setSpecialCharType(char c, byte type) {
        this.setCharType(c, type);
    }

    private final void initEscapes() {
        for(int c = 0; c < 32; ++c) {
            // Passing 'u' stores nothing, so control characters without a short letter form get no
            // entry.
            this.putEscape(c, 'u');
        }

        this.putEscape(8, 'b');
        this.putEscape(9, 't');
        this.putEscape(10, 'n');
        this.putEscape(12, 'f');
        this.putEscape(13, 'r');
        this.setEscapeMapping('/', '/');
        this.setEscapeMapping('"', '"');
        this.setEscapeMapping('\\', '\\');
    }
}
