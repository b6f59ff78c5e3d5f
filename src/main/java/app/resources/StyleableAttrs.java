/*
 * Holds 218 int constants and 34 int arrays that the class itself never relates to each other. The
 * ints are small, mostly 0 to 29; 86 and 116 through 126 are the only larger ones, and many values
 * repeat. Every array lists large numbers in ascending order, several numbers recur across arrays
 * at different positions, and two arrays are empty. The ints are compile-time constants copied
 * into callers when they compile, whereas the arrays are built once at class initialization and
 * shared by reference, so a caller that changes an element changes it for every other caller.
 */
package app.resources;

/**
 * Abstract, so it cannot be created with new; every member is static, so no instance is ever
 * needed.
 */
abstract public class StyleableAttrs {
	/**
	 * Values repeat often: 0 alone belongs to more than twenty fields, so a value does not
	 * identify one field, and these fields could not all serve as case labels in a single switch.
	 */
	public static final int attr1 = 7;
	public static final int attr2 = 5;
	public static final int attr3 = 5;
	public static final int attr4 = 8;
	public static final int attr5 = 6;
	public static final int attr6 = 6;
	public static final int attr7 = 19;
	public static final int attr8 = 3;
	public static final int attr9 = 12;
	public static final int attr10 = 12;
	public static final int attr11 = 7;
	public static final int attr12 = 18;
	public static final int attr13 = 13;
	public static final int attr14 = 2;
	public static final int attr15 = 8;
	public static final int attr16 = 3;
	public static final int attr17 = 20;
	public static final int attr18 = 0;
	public static final int attr19 = 14;
	public static final int attr20 = 9;
	public static final int attr21 = 1;
	public static final int attr22 = 15;
	public static final int attr23 = 10;
	public static final int attr24 = 3;
	public static final int attr25 = 1;
	public static final int attr26 = 26;
	public static final int attr27 = 18;
	public static final int attr28 = 11;
	public static final int attr29 = 2;
	public static final int attr30 = 0;
	public static final int attr31 = 19;
	public static final int attr32 = 12;
	public static final int attr33 = 10;
	public static final int attr34 = 2;
	public static final int attr35 = 6;
	public static final int attr36 = 1;
	public static final int attr37 = 20;
	public static final int attr38 = 13;
	public static final int attr39 = 13;
	public static final int attr40 = 5;
	public static final int attr41 = 2;
	public static final int attr42 = 21;
	public static final int attr43 = 14;
	public static final int attr44 = 5;
	public static final int attr45 = 3;
	public static final int attr46 = 22;
	public static final int attr47 = 15;
	public static final int attr48 = 14;
	public static final int attr49 = 2;
	public static final int attr50 = 4;
	public static final int attr51 = 23;
	public static final int attr52 = 16;
	public static final int attr53 = 5;
	public static final int attr54 = 25;
	public static final int attr55 = 17;
	public static final int attr56 = 26;
	public static final int attr57 = 18;
	public static final int attr58 = 2;
	public static final int attr59 = 22;
	public static final int attr60 = 0;
	public static final int attr61 = 28;
	public static final int attr62 = 19;
	public static final int attr63 = 1;
	public static final int attr64 = 20;
	public static final int attr65 = 0;
	public static final int attr66 = 2;
	public static final int attr67 = 0;
	public static final int attr68 = 21;
	public static final int attr69 = 4;
	public static final int attr70 = 3;
	public static final int attr71 = 1;
	public static final int attr72 = 22;
	public static final int attr73 = 4;
	public static final int attr74 = 4;
	public static final int attr75 = 2;
	public static final int attr76 = 23;
	/**
	 * 116 is the first of eleven values from 116 to 126, each held by exactly one field. Together
	 * with 86 they are the only values above 29, and the only array here with a position that high
	 * is styleable13, whose 127 entries run from 0 to 126.
	 */
	public static final int attr77 = 116;
	public static final int attr78 = 5;
	public static final int attr79 = 5;
	public static final int attr80 = 5;
	public static final int attr81 = 3;
	public static final int attr82 = 24;
	public static final int attr83 = 11;
	public static final int attr84 = 6;
	public static final int attr85 = 4;
	public static final int attr86 = 25;
	public static final int attr87 = 0;
	public static final int attr88 = 7;
	public static final int attr89 = 7;
	public static final int attr90 = 26;
	public static final int attr91 = 0;
	public static final int attr92 = 8;
	public static final int attr93 = 0;
	public static final int attr94 = 27;
	public static final int attr95 = 1;
	public static final int attr96 = 6;
	public static final int attr97 = 9;
	public static final int attr98 = 1;
	public static final int attr99 = 28;
	public static final int attr100 = 10;
	public static final int attr101 = 2;
	/**
	 * 29 is the largest value below 86; as a position it lies past the end of styleable1 and
	 * styleable27, which stop at 28, and exists only in styleable31 (30 entries) and styleable13.
	 */
	public static final int attr102 = 29;
	public static final int attr103 = 3;
	public static final int attr104 = 15;
	public static final int attr105 = 11;
	public static final int attr106 = 3;
	public static final int attr107 = 118;
	public static final int attr108 = 0;
	public static final int attr109 = 122;
	public static final int attr110 = 12;
	public static final int attr111 = 4;
	public static final int attr112 = 0;
	public static final int attr113 = 123;
	public static final int attr114 = 13;
	public static final int attr115 = 5;
	public static final int attr116 = 4;
	public static final int attr117 = 0;
	public static final int attr118 = 124;
	public static final int attr119 = 14;
	public static final int attr120 = 6;
	public static final int attr121 = 25;
	public static final int attr122 = 125;
	public static final int attr123 = 15;
	public static final int attr124 = 7;
	public static final int attr125 = 0;
	public static final int attr126 = 120;
	/**
	 * Worked case: taken as a position in styleable13, 126 selects its last entry, 2130969796,
	 * while 116 from attr77 selects 2130969778.
	 */
	public static final int attr127 = 126;
	public static final int attr128 = 16;
	public static final int attr129 = 8;
	public static final int attr130 = 1;
	public static final int attr131 = 28;
	public static final int attr132 = 17;
	public static final int attr133 = 9;
	public static final int attr134 = 2;
	public static final int attr135 = 14;
	public static final int attr136 = 1;
	public static final int attr137 = 0;
	public static final int attr138 = 18;
	public static final int attr139 = 0;
	public static final int attr140 = 10;
	public static final int attr141 = 1;
	public static final int attr142 = 13;
	public static final int attr143 = 19;
	public static final int attr144 = 11;
	public static final int attr145 = 0;
	public static final int attr146 = 117;
	public static final int attr147 = 12;
	public static final int attr148 = 0;
	public static final int attr149 = 20;
	public static final int attr150 = 12;
	public static final int attr151 = 1;
	public static final int attr152 = 3;
	public static final int attr153 = 9;
	public static final int attr154 = 3;
	public static final int attr155 = 2;
	public static final int attr156 = 1;
	public static final int attr157 = 21;
	public static final int attr158 = 13;
	public static final int attr159 = 2;
	public static final int attr160 = 0;
	public static final int attr161 = 2;
	public static final int attr162 = 22;
	public static final int attr163 = 6;
	public static final int attr164 = 119;
	public static final int attr165 = 3;
	public static final int attr166 = 0;
	public static final int attr167 = 15;
	public static final int attr168 = 1;
	public static final int attr169 = 1;
	public static final int attr170 = 2;
	public static final int attr171 = 0;
	public static final int attr172 = 5;
	public static final int attr173 = 2;
	public static final int attr174 = 1;
	public static final int attr175 = 1;
	public static final int attr176 = 7;
	public static final int attr177 = 3;
	public static final int attr178 = 3;
	public static final int attr179 = 2;
	public static final int attr180 = 8;
	public static final int attr181 = 10;
	public static final int attr182 = 3;
	public static final int attr183 = 11;
	public static final int attr184 = 0;
	public static final int attr185 = 4;
	public static final int attr186 = 12;
	public static final int attr187 = 8;
	public static final int attr188 = 0;
	public static final int attr189 = 2;
	public static final int attr190 = 13;
	public static final int attr191 = 10;
	public static final int attr192 = 0;
	public static final int attr193 = 14;
	public static final int attr194 = 4;
	/**
	 * 86 is the only value between 30 and 115; among the arrays here, only styleable13 has a
	 * position that high.
	 */
	public static final int attr195 = 86;
	public static final int attr196 = 1;
	public static final int attr197 = 15;
	public static final int attr198 = 9;
	public static final int attr199 = 17;
	public static final int attr200 = 2;
	public static final int attr201 = 0;
	public static final int attr202 = 3;
	public static final int attr203 = 1;
	public static final int attr204 = 0;
	public static final int attr205 = 7;
	public static final int attr206 = 4;
	public static final int attr207 = 2;
	public static final int attr208 = 1;
	public static final int attr209 = 1;
	public static final int attr210 = 5;
	public static final int attr211 = 1;
	public static final int attr212 = 3;
	public static final int attr213 = 7;
	public static final int attr214 = 121;
	public static final int attr215 = 6;
	public static final int attr216 = 2;
	public static final int attr217 = 4;
	/**
	 * Values from 0 to 27 are valid positions in just four arrays, styleable1, styleable27,
	 * styleable31 and styleable13, each of which has at least 28 entries.
	 */
	public static final int attr218 = 27;
	/**
	 * 29 entries at positions 0 to 28. Five of them, 2130968648, 2130968655, 2130969113,
	 * 2130969598 and 2130969735, reappear in styleable5 at other positions: 2130969735 is entry 28
	 * here but entry 5 there, so a position that is valid for one array does not carry over to
	 * another.
	 */
	public static final int[] styleable1 = new int[]{
		2130968648,
		2130968655,
		2130968656,
		2130968873,
		2130968874,
		2130968875,
		2130968876,
		2130968877,
		2130968878,
		2130968936,
		2130968954,
		2130968955,
		2130968990,
		2130969113,
		2130969121,
		2130969128,
		2130969129,
		2130969133,
		2130969146,
		2130969171,
		2130969300,
		2130969424,
		2130969477,
		2130969484,
		2130969485,
		2130969594,
		2130969598,
		2130969721,
		2130969735
	};
	/**
	 * Single entry, so only position 0 is valid; the same number also opens styleable19.
	 */
	public static final int[] styleable2 = new int[]{16842931};
	/**
	 * Single entry at position 0; this number appears in no other array here.
	 */
	public static final int[] styleable3 = new int[]{16843071};
	/**
	 * Empty: its length is 0, so any indexed read throws ArrayIndexOutOfBoundsException, while a
	 * loop over it runs zero times.
	 */
	public static final int[] styleable4 = new int[]{};
	/**
	 * Six entries in ascending order. Inserting a number in the middle shifts every later entry up
	 * by one, so a stored position past the insertion point would then pick a different number.
	 */
	public static final int[] styleable5 = new int[]{
		2130968648,
		2130968655,
		2130968790,
		2130969113,
		2130969598,
		2130969735
	};
	public static final int[] styleable6 = new int[]{
		2130969017,
		2130969153
	};
	/**
	 * Eight entries; its first number, 16842994, is also entry 1 of styleable34.
	 */
	public static final int[] styleable7 = new int[]{
		16842994,
		2130968720,
		2130968723,
		2130969289,
		2130969290,
		2130969420,
		2130969542,
		2130969550
	};
	/**
	 * Also empty. styleable4 and styleable8 are separate array objects, so == between them is
	 * false even though both hold nothing.
	 */
	public static final int[] styleable8 = new int[]{};
	/**
	 * Four entries; as in every array here, the numbers below 17 million come before those above
	 * two billion.
	 */
	public static final int[] styleable9 = new int[]{
		16843033,
		2130969564,
		2130969718,
		2130969719
	};
	/**
	 * Four entries; 16843074 is at position 0 here but at position 2 in styleable29.
	 */
	public static final int[] styleable10 = new int[]{
		16843074,
		2130969712,
		2130969713,
		2130969714
	};
	/**
	 * Seven entries, all below 17 million; 16842804 at position 0 also opens styleable12 and
	 * styleable27.
	 */
	public static final int[] styleable11 = new int[]{
		16842804,
		16843117,
		16843118,
		16843119,
		16843120,
		16843666,
		16843667
	};
	/**
	 * 22 entries. The four at positions 16, 17, 20 and 21 (2130969088, 2130969097, 2130969640,
	 * 2130969689) are the same numbers that fill positions 12 to 15 of styleable30.
	 */
	public static final int[] styleable12 = new int[]{
		16842804,
		2130968641,
		2130968642,
		2130968643,
		2130968644,
		2130968645,
		2130968970,
		2130968971,
		2130968972,
		2130968973,
		2130968975,
		2130968976,
		2130968977,
		2130968978,
		2130968994,
		2130969050,
		2130969088,
		2130969097,
		2130969200,
		2130969282,
		2130969640,
		2130969689
	};
	/**
	 * The largest array, with 127 entries at positions 0 to 126, and the only one long enough for
	 * the int values 86 and 116 to 126. Its second entry, 16842926, is also entry 0 of
	 * styleable23, and 2130969128 also appears in styleable1.
	 */
	public static final int[] styleable13 = new int[]{
		16842839,
		16842926,
		2130968579,
		2130968580,
		2130968581,
		2130968582,
		2130968583,
		2130968584,
		2130968585,
		2130968586,
		2130968587,
		2130968588,
		2130968589,
		2130968590,
		2130968591,
		2130968593,
		2130968594,
		2130968595,
		2130968596,
		2130968597,
		2130968598,
		2130968599,
		2130968600,
		2130968601,
		2130968602,
		2130968603,
		2130968604,
		2130968605,
		2130968606,
		2130968607,
		2130968608,
		2130968609,
		2130968610,
		2130968611,
		2130968616,
		2130968618,
		2130968619,
		2130968620,
		2130968621,
		2130968639,
		2130968693,
		2130968712,
		2130968713,
		2130968714,
		2130968715,
		2130968716,
		2130968725,
		2130968726,
		2130968743,
		2130968754,
		2130968803,
		2130968804,
		2130968805,
		2130968807,
		2130968808,
		2130968809,
		2130968810,
		2130968835,
		2130968837,
		2130968859,
		2130968888,
		2130968951,
		2130968952,
		2130968953,
		2130968960,
		2130968965,
		2130968983,
		2130968984,
		2130968987,
		2130968988,
		2130968989,
		2130969128,
		2130969144,
		2130969285,
		2130969286,
		2130969287,
		2130969288,
		2130969291,
		2130969292,
		2130969293,
		2130969294,
		2130969295,
		2130969296,
		2130969297,
		2130969298,
		2130969299,
		2130969450,
		2130969451,
		2130969452,
		2130969476,
		2130969478,
		2130969489,
		2130969491,
		2130969492,
		2130969493,
		2130969512,
		2130969513,
		2130969514,
		2130969515,
		2130969560,
		2130969561,
		2130969605,
		2130969663,
		2130969665,
		2130969666,
		2130969667,
		2130969669,
		2130969670,
		2130969671,
		2130969672,
		2130969678,
		2130969679,
		2130969738,
		2130969739,
		2130969741,
		2130969742,
		2130969778,
		2130969787,
		2130969788,
		2130969789,
		2130969790,
		2130969791,
		2130969792,
		2130969793,
		2130969794,
		2130969795,
		2130969796
	};
	public static final int[] styleable14 = new int[]{2130968624};
	/**
	 * Four entries, none shared with styleable16, which follows.
	 */
	public static final int[] styleable15 = new int[]{
		16843016,
		2130968740,
		2130968741,
		2130968742
	};
	public static final int[] styleable16 = new int[]{
		16843015,
		2130968717,
		2130968727,
		2130968728
	};
	public static final int[] styleable17 = new int[]{
		2130968635,
		2130968636,
		2130968676,
		2130968802,
		2130968974,
		2130969106,
		2130969559,
		2130969693
	};
	/**
	 * Nine entries; 16842927 at position 0 also opens styleable31, and 2130968955 is entry 5 here
	 * but entry 11 in styleable1.
	 */
	public static final int[] styleable18 = new int[]{
		16842927,
		16842948,
		16843046,
		16843047,
		16843048,
		2130968955,
		2130968963,
		2130969367,
		2130969537
	};
	/**
	 * Four entries, all below 17 million; position 0 repeats the single entry of styleable2.
	 */
	public static final int[] styleable19 = new int[]{
		16842931,
		16842996,
		16842997,
		16843137
	};
	public static final int[] styleable20 = new int[]{
		16843436,
		16843437
	};
	/**
	 * Six entries. Its first five, 16842766 through 16843231, are also entries 1, 2, 4, 5 and 6 of
	 * styleable22, so the two arrays agree on these numbers but not on their positions.
	 */
	public static final int[] styleable21 = new int[]{
		16842766,
		16842960,
		16843156,
		16843230,
		16843231,
		16843232
	};
	/**
	 * 23 entries: thirteen below 17 million, followed by ten above two billion.
	 */
	public static final int[] styleable22 = new int[]{
		16842754,
		16842766,
		16842960,
		16843014,
		16843156,
		16843230,
		16843231,
		16843233,
		16843234,
		16843235,
		16843236,
		16843237,
		16843375,
		2130968592,
		2130968612,
		2130968614,
		2130968626,
		2130968872,
		2130969139,
		2130969140,
		2130969431,
		2130969532,
		2130969744
	};
	/**
	 * Nine entries; the seven below 17 million are 16842926 followed by the run 16843052 through
	 * 16843057.
	 */
	public static final int[] styleable23 = new int[]{
		16842926,
		16843052,
		16843053,
		16843054,
		16843055,
		16843056,
		16843057,
		2130969482,
		2130969588
	};
	/**
	 * Three entries; 16843126 at position 0 is position 1 of styleable28.
	 */
	public static final int[] styleable24 = new int[]{
		16843126,
		16843465,
		2130969439
	};
	public static final int[] styleable25 = new int[]{2130969574};
	public static final int[] styleable26 = new int[]{
		2130969441,
		2130969448
	};
	/**
	 * 29 entries, the same length as styleable1, so positions 0 to 28 are valid in both. 16842970
	 * at position 1 is also position 1 of styleable32, and 2130968657 is entry 11 here and entry 1
	 * of styleable33.
	 */
	public static final int[] styleable27 = new int[]{
		16842804,
		16842970,
		16843039,
		16843087,
		16843088,
		16843296,
		16843364,
		2130968628,
		2130968629,
		2130968640,
		2130968647,
		2130968657,
		2130968783,
		2130968864,
		2130968945,
		2130969109,
		2130969112,
		2130969120,
		2130969141,
		2130969202,
		2130969486,
		2130969487,
		2130969509,
		2130969510,
		2130969511,
		2130969593,
		2130969602,
		2130969773,
		2130969780
	};
	/**
	 * Five entries; the last, 2130969477, also appears in styleable1 and styleable31.
	 */
	public static final int[] styleable28 = new int[]{
		16842930,
		16843126,
		16843131,
		16843362,
		2130969477
	};
	/**
	 * 14 entries: three below 17 million, followed by eleven above two billion.
	 */
	public static final int[] styleable29 = new int[]{
		16843044,
		16843045,
		16843074,
		2130969541,
		2130969562,
		2130969603,
		2130969604,
		2130969606,
		2130969704,
		2130969705,
		2130969706,
		2130969749,
		2130969761,
		2130969762
	};
	/**
	 * 16 entries. Positions do not follow the numbers one for one: 16842905 is absent, so position
	 * 4 holds 16842906.
	 */
	public static final int[] styleable30 = new int[]{
		16842901,
		16842902,
		16842903,
		16842904,
		16842906,
		16842907,
		16843105,
		16843106,
		16843107,
		16843108,
		16843692,
		16844165,
		2130969088,
		2130969097,
		2130969640,
		2130969689
	};
	/**
	 * 30 entries at positions 0 to 29, making it the second-longest array. It shares 2130968873
	 * through 2130968878 with styleable1, at positions 5 to 10 here against 3 to 8 there.
	 */
	public static final int[] styleable31 = new int[]{
		16842927,
		16843072,
		2130968718,
		2130968791,
		2130968792,
		2130968873,
		2130968874,
		2130968875,
		2130968876,
		2130968877,
		2130968878,
		2130969300,
		2130969302,
		2130969358,
		2130969368,
		2130969421,
		2130969422,
		2130969477,
		2130969594,
		2130969596,
		2130969597,
		2130969721,
		2130969725,
		2130969726,
		2130969727,
		2130969728,
		2130969729,
		2130969730,
		2130969732,
		2130969733
	};
	/**
	 * Five entries: two below 17 million and three above two billion.
	 */
	public static final int[] styleable32 = new int[]{
		16842752,
		16842970,
		2130969443,
		2130969446,
		2130969692
	};
	/**
	 * Three entries; 2130968657 and 2130968658 at positions 1 and 2 are consecutive numbers, and
	 * only the first of them also appears in styleable27.
	 */
	public static final int[] styleable33 = new int[]{
		16842964,
		2130968657,
		2130968658
	};
	/**
	 * Three entries, all below 17 million. Positions 1 and 2 hold the consecutive numbers 16842994
	 * and 16842995, and the first of these also opens styleable7.
	 */
	public static final int[] styleable34 = new int[]{
		16842960,
		16842994,
		16842995
	};
}
