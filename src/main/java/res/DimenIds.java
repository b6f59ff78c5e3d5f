/*
 * Declares 66 int constants in the 0x7f07 range and fills them in a static initializer, so each is
 * a run-time field read rather than a value compiled into callers. A caller that reads any one
 * field triggers initialization of the whole class, after which every value stays fixed. Since the
 * fields are not compile-time constants, changing a literal here reaches existing callers without
 * recompiling them.
 */
package res;

public abstract class DimenIds
{
    /**
     * Each field name repeats its value in uppercase hex; that pairing is the only thing tying a
     * name to its number, so edits must keep both in step.
     */
    public static final int ID_7F07007D;
    public static final int ID_7F0700B9;
    public static final int ID_7F0702FE;
    public static final int ID_7F070248;
    public static final int ID_7F0700D7;
    public static final int ID_7F070236;
    public static final int ID_7F07030B;
    public static final int ID_7F0700FE;
    public static final int ID_7F070078;
    public static final int ID_7F070093;
    public static final int ID_7F0702B0;
    public static final int ID_7F070282;
    public static final int ID_7F0700BA;
    public static final int ID_7F070281;
    public static final int ID_7F070244;
    public static final int ID_7F07024A;
    public static final int ID_7F070296;
    public static final int ID_7F070252;
    public static final int ID_7F0700FA;
    public static final int ID_7F070245;
    public static final int ID_7F07024D;
    /**
     * ID_7F070064 holds the smallest low half here, 0x0064, which is 100, giving 2131165184 + 100
     * = 2131165284.
     */
    public static final int ID_7F070064;
    public static final int ID_7F07030C;
    public static final int ID_7F0702F8;
    public static final int ID_7F07030D;
    public static final int ID_7F0702F9;
    public static final int ID_7F070246;
    /**
     * ID_7F070313 is the largest: 0x0313 is 787, so the value is 2131165971, well below the int
     * limit of 2147483647.
     */
    public static final int ID_7F070313;
    public static final int ID_7F070073;
    public static final int ID_7F0702FC;
    public static final int ID_7F0702FA;
    public static final int ID_7F070260;
    public static final int ID_7F0702FB;
    public static final int ID_7F070235;
    public static final int ID_7F0702CF;
    public static final int ID_7F0700FC;
    public static final int ID_7F07015A;
    public static final int ID_7F070289;
    public static final int ID_7F0700BD;
    public static final int ID_7F070077;
    public static final int ID_7F070251;
    /**
     * Values 0x7f0702f7 through 0x7f0702fc form an unbroken run, yet their fields sit apart in
     * this list; order here carries no meaning for lookups by name.
     */
    public static final int ID_7F0702F7;
    public static final int ID_7F070297;
    public static final int ID_7F070247;
    public static final int ID_7F0702C4;
    public static final int ID_7F070299;
    public static final int ID_7F07030E;
    public static final int ID_7F0700BE;
    public static final int ID_7F0702F3;
    public static final int ID_7F07028A;
    public static final int ID_7F070298;
    public static final int ID_7F070288;
    public static final int ID_7F0702B2;
    public static final int ID_7F070234;
    public static final int ID_7F070249;
    public static final int ID_7F07023C;
    public static final int ID_7F07024B;
    public static final int ID_7F070261;
    public static final int ID_7F07024C;
    public static final int ID_7F07008D;
    public static final int ID_7F0700BF;
    public static final int ID_7F070284;
    public static final int ID_7F07029A;
    public static final int ID_7F0702F1;
    public static final int ID_7F07008C;
    public static final int ID_7F0700FF;

    /**
     * Java requires each of the 66 blank finals to be definitely assigned once in this block;
     * dropping or duplicating an assignment line stops compilation.
     */
    static
    {
        // Assignments use hex literals so each right-hand side can be compared with its field name
        // character by character; 0x7f07007d is 2131165184 + 125 = 2131165309.
        ID_7F07007D = 0x7f07007d;
        ID_7F0700B9 = 0x7f0700b9;
        ID_7F0702FE = 0x7f0702fe;
        ID_7F070248 = 0x7f070248;
        ID_7F0700D7 = 0x7f0700d7;
        ID_7F070236 = 0x7f070236;
        ID_7F07030B = 0x7f07030b;
        ID_7F0700FE = 0x7f0700fe;
        ID_7F070078 = 0x7f070078;
        ID_7F070093 = 0x7f070093;
        ID_7F0702B0 = 0x7f0702b0;
        ID_7F070282 = 0x7f070282;
        ID_7F0700BA = 0x7f0700ba;
        ID_7F070281 = 0x7f070281;
        ID_7F070244 = 0x7f070244;
        ID_7F07024A = 0x7f07024a;
        ID_7F070296 = 0x7f070296;
        ID_7F070252 = 0x7f070252;
        ID_7F0700FA = 0x7f0700fa;
        ID_7F070245 = 0x7f070245;
        ID_7F07024D = 0x7f07024d;
        ID_7F070064 = 0x7f070064;
        ID_7F07030C = 0x7f07030c;
        ID_7F0702F8 = 0x7f0702f8;
        ID_7F07030D = 0x7f07030d;
        ID_7F0702F9 = 0x7f0702f9;
        ID_7F070246 = 0x7f070246;
        ID_7F070313 = 0x7f070313;
        ID_7F070073 = 0x7f070073;
        ID_7F0702FC = 0x7f0702fc;
        ID_7F0702FA = 0x7f0702fa;
        ID_7F070260 = 0x7f070260;
        ID_7F0702FB = 0x7f0702fb;
        ID_7F070235 = 0x7f070235;
        ID_7F0702CF = 0x7f0702cf;
        ID_7F0700FC = 0x7f0700fc;
        ID_7F07015A = 0x7f07015a;
        ID_7F070289 = 0x7f070289;
        ID_7F0700BD = 0x7f0700bd;
        ID_7F070077 = 0x7f070077;
        ID_7F070251 = 0x7f070251;
        ID_7F0702F7 = 0x7f0702f7;
        ID_7F070297 = 0x7f070297;
        ID_7F070247 = 0x7f070247;
        ID_7F0702C4 = 0x7f0702c4;
        ID_7F070299 = 0x7f070299;
        ID_7F07030E = 0x7f07030e;
        ID_7F0700BE = 0x7f0700be;
        ID_7F0702F3 = 0x7f0702f3;
        ID_7F07028A = 0x7f07028a;
        ID_7F070298 = 0x7f070298;
        ID_7F070288 = 0x7f070288;
        ID_7F0702B2 = 0x7f0702b2;
        ID_7F070234 = 0x7f070234;
        ID_7F070249 = 0x7f070249;
        ID_7F07023C = 0x7f07023c;
        ID_7F07024B = 0x7f07024b;
        ID_7F070261 = 0x7f070261;
        ID_7F07024C = 0x7f07024c;
        ID_7F07008D = 0x7f07008d;
        ID_7F0700BF = 0x7f0700bf;
        ID_7F070284 = 0x7f070284;
        ID_7F07029A = 0x7f07029a;
        ID_7F0702F1 = 0x7f0702f1;
        ID_7F07008C = 0x7f07008c;
        // Appending here is enough for a new field; declaration order and assignment order need
        // not match for the values to come out right.
        ID_7F0700FF = 0x7f0700ff;
    }
}
