/*
 * Provides 15 int constants sharing the upper half 0x7f06, each field named after the exact hex
 * value that the static block assigns to it.
 */
package res;

public abstract class ColorIds
{
    public static final int ID_7F06007F;
    public static final int ID_7F0602F8;
    public static final int ID_7F060333;
    public static final int ID_7F06007E;
    public static final int ID_7F0602F7;
    public static final int ID_7F0602F9;
    public static final int ID_7F060336;
    public static final int ID_7F060078;
    public static final int ID_7F06007C;
    public static final int ID_7F0602FE;
    public static final int ID_7F06007D;
    public static final int ID_7F060317;
    public static final int ID_7F0602F6;
    public static final int ID_7F060332;
    public static final int ID_7F0602F5;

    /**
     * The values reach callers only after this block runs; the lowest, 0x7f060078, is 2131099648 +
     * 120 = 2131099768, and all stay positive because the top byte is 0x7f.
     */
    static
    {
        ID_7F06007F = 0x7f06007f;
        ID_7F0602F8 = 0x7f0602f8;
        ID_7F060333 = 0x7f060333;
        ID_7F06007E = 0x7f06007e;
        ID_7F0602F7 = 0x7f0602f7;
        ID_7F0602F9 = 0x7f0602f9;
        ID_7F060336 = 0x7f060336;
        ID_7F060078 = 0x7f060078;
        ID_7F06007C = 0x7f06007c;
        ID_7F0602FE = 0x7f0602fe;
        ID_7F06007D = 0x7f06007d;
        ID_7F060317 = 0x7f060317;
        ID_7F0602F6 = 0x7f0602f6;
        ID_7F060332 = 0x7f060332;
        ID_7F0602F5 = 0x7f0602f5;
    }
}
