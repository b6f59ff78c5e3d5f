/*
 * Publishes 64 int constants whose names spell their own hex values, all sharing the upper half
 * 0x7f04, so a caller reads a field instead of repeating the literal. The fields are blank finals
 * filled by one static block, which the JVM runs once, on the first read of any field, before any
 * value is returned. Because they are not constant expressions, callers read them at run time
 * rather than copying them in, and they cannot serve as switch case labels.
 */
package res;

public abstract class AttrIds
{
    /**
     * The declaration order is not numeric and lookups go by name, so a new entry can be placed
     * anywhere as long as it also gets exactly one assignment below; otherwise compilation fails.
     */
    public static final int ID_7F04007B;
    public static final int ID_7F0400E1;
    public static final int ID_7F040458;
    public static final int ID_7F0402E5;
    public static final int ID_7F0400FA;
    public static final int ID_7F0401A1;
    public static final int ID_7F04045C;
    public static final int ID_7F040111;
    public static final int ID_7F040079;
    public static final int ID_7F0400C5;
    public static final int ID_7F0403D2;
    public static final int ID_7F040335;
    public static final int ID_7F0400E7;
    public static final int ID_7F040334;
    public static final int ID_7F0401E9;
    public static final int ID_7F0402F8;
    public static final int ID_7F04033E;
    public static final int ID_7F040330;
    public static final int ID_7F040103;
    public static final int ID_7F040246;
    public static final int ID_7F04032C;
    public static final int ID_7F040038;
    /**
     * The low halves run from 0x0038 to 0x048f; the largest, 0x7f04048f, is 2130969743 in decimal,
     * still below Integer.MAX_VALUE because the top byte 0x7f leaves the sign bit clear.
     */
    public static final int ID_7F04048B;
    public static final int ID_7F0403EA;
    public static final int ID_7F04048F;
    public static final int ID_7F0403EB;
    public static final int ID_7F040247;
    public static final int ID_7F04003F;
    public static final int ID_7F040440;
    public static final int ID_7F0403EC;
    public static final int ID_7F040332;
    public static final int ID_7F0403ED;
    public static final int ID_7F0401A0;
    public static final int ID_7F0403D5;
    public static final int ID_7F04010A;
    public static final int ID_7F04019D;
    public static final int ID_7F04033B;
    public static final int ID_7F0400E8;
    public static final int ID_7F040076;
    public static final int ID_7F04032F;
    public static final int ID_7F0403E9;
    public static final int ID_7F040341;
    public static final int ID_7F0402E4;
    public static final int ID_7F0403D4;
    public static final int ID_7F040355;
    public static final int ID_7F0400EA;
    public static final int ID_7F0403E8;
    public static final int ID_7F04033C;
    public static final int ID_7F040342;
    public static final int ID_7F04033A;
    public static final int ID_7F0403D3;
    public static final int ID_7F04019F;
    public static final int ID_7F0402F2;
    public static final int ID_7F0401A3;
    public static final int ID_7F0402FA;
    public static final int ID_7F040333;
    public static final int ID_7F040308;
    public static final int ID_7F0400B6;
    public static final int ID_7F0400EC;
    public static final int ID_7F040336;
    public static final int ID_7F040391;
    public static final int ID_7F0403E7;
    public static final int ID_7F0400A7;
    public static final int ID_7F040113;

    /**
     * Every blank final declared above must be assigned here exactly once; a missing or second
     * assignment is a compile error rather than a silent zero.
     */
    static
    {
        // Name and literal are kept identical, so ID_7F04007B reads 0x7f04007b, which is
        // 2130968576 + 123 = 2130968699; changing one side without the other makes the name
        // mislead every reader.
        ID_7F04007B = 0x7f04007b;
        ID_7F0400E1 = 0x7f0400e1;
        ID_7F040458 = 0x7f040458;
        ID_7F0402E5 = 0x7f0402e5;
        ID_7F0400FA = 0x7f0400fa;
        ID_7F0401A1 = 0x7f0401a1;
        ID_7F04045C = 0x7f04045c;
        ID_7F040111 = 0x7f040111;
        ID_7F040079 = 0x7f040079;
        ID_7F0400C5 = 0x7f0400c5;
        ID_7F0403D2 = 0x7f0403d2;
        ID_7F040335 = 0x7f040335;
        ID_7F0400E7 = 0x7f0400e7;
        ID_7F040334 = 0x7f040334;
        ID_7F0401E9 = 0x7f0401e9;
        ID_7F0402F8 = 0x7f0402f8;
        ID_7F04033E = 0x7f04033e;
        ID_7F040330 = 0x7f040330;
        ID_7F040103 = 0x7f040103;
        ID_7F040246 = 0x7f040246;
        ID_7F04032C = 0x7f04032c;
        ID_7F040038 = 0x7f040038;
        ID_7F04048B = 0x7f04048b;
        // Consecutive low halves such as 0x03e7 to 0x03ed are scattered through this block;
        // nothing here depends on values being adjacent or sorted.
        ID_7F0403EA = 0x7f0403ea;
        ID_7F04048F = 0x7f04048f;
        ID_7F0403EB = 0x7f0403eb;
        ID_7F040247 = 0x7f040247;
        ID_7F04003F = 0x7f04003f;
        ID_7F040440 = 0x7f040440;
        ID_7F0403EC = 0x7f0403ec;
        ID_7F040332 = 0x7f040332;
        ID_7F0403ED = 0x7f0403ed;
        ID_7F0401A0 = 0x7f0401a0;
        ID_7F0403D5 = 0x7f0403d5;
        ID_7F04010A = 0x7f04010a;
        ID_7F04019D = 0x7f04019d;
        ID_7F04033B = 0x7f04033b;
        ID_7F0400E8 = 0x7f0400e8;
        ID_7F040076 = 0x7f040076;
        ID_7F04032F = 0x7f04032f;
        ID_7F0403E9 = 0x7f0403e9;
        ID_7F040341 = 0x7f040341;
        ID_7F0402E4 = 0x7f0402e4;
        ID_7F0403D4 = 0x7f0403d4;
        ID_7F040355 = 0x7f040355;
        ID_7F0400EA = 0x7f0400ea;
        ID_7F0403E8 = 0x7f0403e8;
        ID_7F04033C = 0x7f04033c;
        ID_7F040342 = 0x7f040342;
        ID_7F04033A = 0x7f04033a;
        ID_7F0403D3 = 0x7f0403d3;
        ID_7F04019F = 0x7f04019f;
        ID_7F0402F2 = 0x7f0402f2;
        ID_7F0401A3 = 0x7f0401a3;
        ID_7F0402FA = 0x7f0402fa;
        ID_7F040333 = 0x7f040333;
        ID_7F040308 = 0x7f040308;
        ID_7F0400B6 = 0x7f0400b6;
        ID_7F0400EC = 0x7f0400ec;
        ID_7F040336 = 0x7f040336;
        ID_7F040391 = 0x7f040391;
        ID_7F0403E7 = 0x7f0403e7;
        ID_7F0400A7 = 0x7f0400a7;
        ID_7F040113 = 0x7f040113;
    }
}
