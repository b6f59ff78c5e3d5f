/*
 * Declares 26 int constants in the 0x7f13 range whose names repeat their hex values, set in one
 * static block so every read goes through the class at run time. The first access to any field
 * runs that block once, and the JVM makes other threads wait until it finishes.
 */
package res;

public abstract class StringIds
{
    public static final int ID_7F130041;
    public static final int ID_7F1300CF;
    public static final int ID_7F1300F0;
    public static final int ID_7F130115;
    public static final int ID_7F130103;
    public static final int ID_7F13003F;
    public static final int ID_7F1300CE;
    public static final int ID_7F1300D0;
    public static final int ID_7F130117;
    public static final int ID_7F1300FD;
    public static final int ID_7F130130;
    public static final int ID_7F130030;
    /**
     * ID_7F13017C is the highest here: 0x017c is 380, so its value is 2131951616 + 380 =
     * 2131951996.
     */
    public static final int ID_7F13017C;
    public static final int ID_7F13003D;
    public static final int ID_7F130114;
    public static final int ID_7F1300FE;
    public static final int ID_7F13010C;
    public static final int ID_7F1300ED;
    public static final int ID_7F13003E;
    public static final int ID_7F1300EE;
    public static final int ID_7F130113;
    public static final int ID_7F130116;
    public static final int ID_7F130073;
    public static final int ID_7F1300EF;
    public static final int ID_7F13006F;
    public static final int ID_7F130104;

    /**
     * Each declared field needs exactly one line in this block, and the literal on each line must
     * match the field's name, since nothing else checks that pairing.
     */
    static
    {
        ID_7F130041 = 0x7f130041;
        ID_7F1300CF = 0x7f1300cf;
        ID_7F1300F0 = 0x7f1300f0;
        ID_7F130115 = 0x7f130115;
        ID_7F130103 = 0x7f130103;
        ID_7F13003F = 0x7f13003f;
        ID_7F1300CE = 0x7f1300ce;
        ID_7F1300D0 = 0x7f1300d0;
        ID_7F130117 = 0x7f130117;
        ID_7F1300FD = 0x7f1300fd;
        ID_7F130130 = 0x7f130130;
        ID_7F130030 = 0x7f130030;
        ID_7F13017C = 0x7f13017c;
        ID_7F13003D = 0x7f13003d;
        ID_7F130114 = 0x7f130114;
        ID_7F1300FE = 0x7f1300fe;
        ID_7F13010C = 0x7f13010c;
        ID_7F1300ED = 0x7f1300ed;
        ID_7F13003E = 0x7f13003e;
        ID_7F1300EE = 0x7f1300ee;
        ID_7F130113 = 0x7f130113;
        ID_7F130116 = 0x7f130116;
        ID_7F130073 = 0x7f130073;
        ID_7F1300EF = 0x7f1300ef;
        ID_7F13006F = 0x7f13006f;
        ID_7F130104 = 0x7f130104;
    }
}
