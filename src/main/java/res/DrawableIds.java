/*
 * Ten int constants in the 0x7f08 range, each named after its own hex value and set when the class
 * is initialized.
 */
package res;

public abstract class DrawableIds
{
    public static final int ID_7F080160;
    public static final int ID_7F08016D;
    public static final int ID_7F08015F;
    public static final int ID_7F08016B;
    public static final int ID_7F080183;
    public static final int ID_7F08009A;
    public static final int ID_7F080155;
    public static final int ID_7F080157;
    public static final int ID_7F08016A;
    public static final int ID_7F080161;

    static
    {
        ID_7F080160 = 0x7f080160;
        ID_7F08016D = 0x7f08016d;
        ID_7F08015F = 0x7f08015f;
        ID_7F08016B = 0x7f08016b;
        // The largest, 0x7f080183, is 2131230720 + 387 = 2131231107; the smallest, 0x7f08009a,
        // adds 154.
        ID_7F080183 = 0x7f080183;
        ID_7F08009A = 0x7f08009a;
        ID_7F080155 = 0x7f080155;
        ID_7F080157 = 0x7f080157;
        ID_7F08016A = 0x7f08016a;
        ID_7F080161 = 0x7f080161;
    }
}
