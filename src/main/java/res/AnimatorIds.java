/*
 * Holds four int constants, 0x7f02001e through 0x7f020021, each named after its own hex value and
 * set once when the class is initialized.
 */
package res;

public abstract class AnimatorIds
{
    public static final int ID_7F020021;
    public static final int ID_7F02001E;
    public static final int ID_7F02001F;
    public static final int ID_7F020020;

    static
    {
        ID_7F020021 = 0x7f020021;
        ID_7F02001E = 0x7f02001e;
        ID_7F02001F = 0x7f02001f;
        ID_7F020020 = 0x7f020020;
    }
}
