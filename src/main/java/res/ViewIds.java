/*
 * Publishes 50 int constants in the 0x7f0a range, each named after the exact hex value its static
 * initializer assigns. The values are fixed when the class is first initialized and never change
 * afterward, since every field is final. Because they are blank finals assigned in a static block,
 * they are not compile-time constants: callers fetch them at run time and cannot use them as
 * switch case labels.
 */
package res;

public abstract class ViewIds
{
    /**
     * Declarations are unsorted, and several values form near-runs, such as 0x01a3 and 0x01a5 to
     * 0x01a8 with 0x01a4 absent; the class itself depends on none of this.
     */
    public static final int ID_7F0A00B9;
    public static final int ID_7F0A0121;
    public static final int ID_7F0A01AF;
    public static final int ID_7F0A0190;
    public static final int ID_7F0A01A7;
    public static final int ID_7F0A0195;
    public static final int ID_7F0A00B1;
    public static final int ID_7F0A00D0;
    public static final int ID_7F0A02DF;
    public static final int ID_7F0A0269;
    public static final int ID_7F0A0148;
    public static final int ID_7F0A0268;
    public static final int ID_7F0A01AB;
    public static final int ID_7F0A01B3;
    public static final int ID_7F0A02BA;
    public static final int ID_7F0A01BF;
    public static final int ID_7F0A0192;
    public static final int ID_7F0A01AC;
    public static final int ID_7F0A01B9;
    /**
     * ID_7F0A009B is the smallest: 0x009b is 155, giving 2131361792 + 155 = 2131361947.
     */
    public static final int ID_7F0A009B;
    public static final int ID_7F0A01AD;
    public static final int ID_7F0A00A5;
    public static final int ID_7F0A022F;
    public static final int ID_7F0A01A6;
    public static final int ID_7F0A0193;
    public static final int ID_7F0A01A3;
    public static final int ID_7F0A02B8;
    public static final int ID_7F0A018B;
    public static final int ID_7F0A00A7;
    public static final int ID_7F0A01BB;
    public static final int ID_7F0A02BB;
    public static final int ID_7F0A01AE;
    public static final int ID_7F0A02BD;
    public static final int ID_7F0A018C;
    public static final int ID_7F0A02B9;
    public static final int ID_7F0A02BC;
    public static final int ID_7F0A02B1;
    /**
     * ID_7F0A02F3 is the largest, 0x02f3 being 755, so its value is 2131362547.
     */
    public static final int ID_7F0A02F3;
    public static final int ID_7F0A01A5;
    public static final int ID_7F0A01B2;
    public static final int ID_7F0A01A8;
    public static final int ID_7F0A01B4;
    public static final int ID_7F0A0250;
    public static final int ID_7F0A01B5;
    public static final int ID_7F0A00CF;
    public static final int ID_7F0A018D;
    public static final int ID_7F0A02B0;
    public static final int ID_7F0A02D2;
    public static final int ID_7F0A00CD;
    public static final int ID_7F0A019C;

    /**
     * Every one of the 50 blank finals must be assigned exactly once here; the compiler rejects
     * both a missing and a repeated assignment.
     */
    static
    {
        // Each literal matches its field name digit for digit, which is how a reader maps a number
        // back to its field; nothing checks this pairing.
        ID_7F0A00B9 = 0x7f0a00b9;
        ID_7F0A0121 = 0x7f0a0121;
        ID_7F0A01AF = 0x7f0a01af;
        ID_7F0A0190 = 0x7f0a0190;
        ID_7F0A01A7 = 0x7f0a01a7;
        ID_7F0A0195 = 0x7f0a0195;
        ID_7F0A00B1 = 0x7f0a00b1;
        ID_7F0A00D0 = 0x7f0a00d0;
        ID_7F0A02DF = 0x7f0a02df;
        ID_7F0A0269 = 0x7f0a0269;
        ID_7F0A0148 = 0x7f0a0148;
        ID_7F0A0268 = 0x7f0a0268;
        ID_7F0A01AB = 0x7f0a01ab;
        ID_7F0A01B3 = 0x7f0a01b3;
        ID_7F0A02BA = 0x7f0a02ba;
        ID_7F0A01BF = 0x7f0a01bf;
        ID_7F0A0192 = 0x7f0a0192;
        ID_7F0A01AC = 0x7f0a01ac;
        ID_7F0A01B9 = 0x7f0a01b9;
        ID_7F0A009B = 0x7f0a009b;
        ID_7F0A01AD = 0x7f0a01ad;
        ID_7F0A00A5 = 0x7f0a00a5;
        ID_7F0A022F = 0x7f0a022f;
        ID_7F0A01A6 = 0x7f0a01a6;
        ID_7F0A0193 = 0x7f0a0193;
        ID_7F0A01A3 = 0x7f0a01a3;
        ID_7F0A02B8 = 0x7f0a02b8;
        ID_7F0A018B = 0x7f0a018b;
        ID_7F0A00A7 = 0x7f0a00a7;
        ID_7F0A01BB = 0x7f0a01bb;
        ID_7F0A02BB = 0x7f0a02bb;
        ID_7F0A01AE = 0x7f0a01ae;
        ID_7F0A02BD = 0x7f0a02bd;
        ID_7F0A018C = 0x7f0a018c;
        ID_7F0A02B9 = 0x7f0a02b9;
        ID_7F0A02BC = 0x7f0a02bc;
        ID_7F0A02B1 = 0x7f0a02b1;
        ID_7F0A02F3 = 0x7f0a02f3;
        ID_7F0A01A5 = 0x7f0a01a5;
        ID_7F0A01B2 = 0x7f0a01b2;
        ID_7F0A01A8 = 0x7f0a01a8;
        ID_7F0A01B4 = 0x7f0a01b4;
        ID_7F0A0250 = 0x7f0a0250;
        ID_7F0A01B5 = 0x7f0a01b5;
        ID_7F0A00CF = 0x7f0a00cf;
        ID_7F0A018D = 0x7f0a018d;
        ID_7F0A02B0 = 0x7f0a02b0;
        ID_7F0A02D2 = 0x7f0a02d2;
        ID_7F0A00CD = 0x7f0a00cd;
        ID_7F0A019C = 0x7f0a019c;
    }
}
