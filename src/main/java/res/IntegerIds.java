/*
 * Three int constants in the 0x7f0b range, assigned in a static block and named after their
 * values.
 */
package res;

public abstract class IntegerIds
{
    public static final int ID_7F0B0002;
    public static final int ID_7F0B0027;
    public static final int ID_7F0B0033;

    static
    {
        ID_7F0B0002 = 0x7f0b0002;
        ID_7F0B0027 = 0x7f0b0027;
        ID_7F0B0033 = 0x7f0b0033;
    }
}
