/*
 * Provides 23 int constants sharing the upper half 0x7f0d, named by their own hex values and
 * filled once by a static initializer when the class is first used. The low halves are small,
 * 0x0030 to 0x0081, and several sit in consecutive runs.
 */
package res;

public abstract class LayoutIds
{
    public static final int ID_7F0D003C;
    public static final int ID_7F0D0064;
    public static final int ID_7F0D0072;
    public static final int ID_7F0D0080;
    public static final int ID_7F0D0077;
    public static final int ID_7F0D003B;
    public static final int ID_7F0D0063;
    public static final int ID_7F0D0066;
    public static final int ID_7F0D0073;
    /**
     * ID_7F0D0030 holds the smallest value, 2131558400 + 48 = 2131558448.
     */
    public static final int ID_7F0D0030;
    public static final int ID_7F0D0031;
    public static final int ID_7F0D007D;
    public static final int ID_7F0D0075;
    public static final int ID_7F0D007B;
    public static final int ID_7F0D0067;
    public static final int ID_7F0D0032;
    public static final int ID_7F0D0068;
    public static final int ID_7F0D007C;
    public static final int ID_7F0D0081;
    public static final int ID_7F0D0062;
    public static final int ID_7F0D0071;
    public static final int ID_7F0D003D;
    public static final int ID_7F0D007A;

    /**
     * Because the fields get their values here rather than in their declarations, they are not
     * constant expressions and cannot be used as case labels in a switch over an int.
     */
    static
    {
        ID_7F0D003C = 0x7f0d003c;
        ID_7F0D0064 = 0x7f0d0064;
        ID_7F0D0072 = 0x7f0d0072;
        ID_7F0D0080 = 0x7f0d0080;
        ID_7F0D0077 = 0x7f0d0077;
        ID_7F0D003B = 0x7f0d003b;
        ID_7F0D0063 = 0x7f0d0063;
        ID_7F0D0066 = 0x7f0d0066;
        ID_7F0D0073 = 0x7f0d0073;
        ID_7F0D0030 = 0x7f0d0030;
        ID_7F0D0031 = 0x7f0d0031;
        ID_7F0D007D = 0x7f0d007d;
        ID_7F0D0075 = 0x7f0d0075;
        ID_7F0D007B = 0x7f0d007b;
        ID_7F0D0067 = 0x7f0d0067;
        ID_7F0D0032 = 0x7f0d0032;
        ID_7F0D0068 = 0x7f0d0068;
        ID_7F0D007C = 0x7f0d007c;
        ID_7F0D0081 = 0x7f0d0081;
        ID_7F0D0062 = 0x7f0d0062;
        ID_7F0D0071 = 0x7f0d0071;
        ID_7F0D003D = 0x7f0d003d;
        ID_7F0D007A = 0x7f0d007a;
    }
}
