/*
 * Holds 26 int constants sharing the upper half 0x7f14, each named with the same hex digits as the
 * value the static block gives it. Keeping the value out of the declaration makes each read a
 * field access, so changing a literal here does not require recompiling the classes that read it.
 */
package res;

public abstract class StyleIds
{
    public static final int ID_7F140335;
    public static final int ID_7F14037A;
    public static final int ID_7F140441;
    public static final int ID_7F140462;
    public static final int ID_7F14044F;
    public static final int ID_7F140268;
    public static final int ID_7F140379;
    public static final int ID_7F14037F;
    public static final int ID_7F14049D;
    public static final int ID_7F14044D;
    public static final int ID_7F1404A5;
    /**
     * ID_7F140125 is the lowest value, 0x0125 being 293, which gives 2132017152 + 293 =
     * 2132017445.
     */
    public static final int ID_7F140125;
    /**
     * The highest, 0x7f1404a9, is 2132018345, still a positive int.
     */
    public static final int ID_7F1404A9;
    public static final int ID_7F1401D5;
    public static final int ID_7F140461;
    public static final int ID_7F140453;
    public static final int ID_7F14045A;
    public static final int ID_7F140380;
    public static final int ID_7F14020B;
    public static final int ID_7F14040E;
    public static final int ID_7F14045D;
    public static final int ID_7F140487;
    public static final int ID_7F140378;
    public static final int ID_7F140439;
    public static final int ID_7F140376;
    public static final int ID_7F140459;

    /**
     * Leaving any declared field unassigned here is a compile error, so a removed line cannot turn
     * a constant into zero unnoticed.
     */
    static
    {
        ID_7F140335 = 0x7f140335;
        ID_7F14037A = 0x7f14037a;
        ID_7F140441 = 0x7f140441;
        ID_7F140462 = 0x7f140462;
        ID_7F14044F = 0x7f14044f;
        ID_7F140268 = 0x7f140268;
        ID_7F140379 = 0x7f140379;
        ID_7F14037F = 0x7f14037f;
        ID_7F14049D = 0x7f14049d;
        ID_7F14044D = 0x7f14044d;
        ID_7F1404A5 = 0x7f1404a5;
        ID_7F140125 = 0x7f140125;
        ID_7F1404A9 = 0x7f1404a9;
        ID_7F1401D5 = 0x7f1401d5;
        ID_7F140461 = 0x7f140461;
        ID_7F140453 = 0x7f140453;
        ID_7F14045A = 0x7f14045a;
        ID_7F140380 = 0x7f140380;
        ID_7F14020B = 0x7f14020b;
        ID_7F14040E = 0x7f14040e;
        ID_7F14045D = 0x7f14045d;
        ID_7F140487 = 0x7f140487;
        ID_7F140378 = 0x7f140378;
        ID_7F140439 = 0x7f140439;
        ID_7F140376 = 0x7f140376;
        ID_7F140459 = 0x7f140459;
    }
}
