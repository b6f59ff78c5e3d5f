/*
 * Supplies two sets of shared read-only constants: int positions named INDEX_n, with values from 0
 * to 73, and int arrays named STYLEABLE_n that hold id values in a fixed order. A caller reads an
 * entry by taking one of the arrays and indexing it with a position, so a position means something
 * only against an array longer than it. The class itself pairs no index with any array. It
 * declares no methods and no fields other than these final ones, so there is no call order to
 * keep. Each INDEX read is settled at compile time, while the first read of any STYLEABLE field
 * triggers class initialization, which builds every array in declaration order.
 */
package app.res;

/** Styleable attribute id arrays and the attribute indices into them. */
public abstract class ResourceIds 


{
    /**
     * Each INDEX field is a static final int set from a literal, so it is a compile-time constant.
     * A caller writing values[ResourceIds.INDEX_1] is compiled to values[29], and the class need
     * not even be loaded for that read. A changed value here reaches a caller only after that
     * caller is recompiled; a caller that is not recompiled keeps using 29.
     */
    public static final int INDEX_1 = 29;
    public static final int INDEX_2 = 23;
    public static final int INDEX_3 = 3;
    /**
     * INDEX_3 and INDEX_4 both hold 3, and other pairs repeat too, such as INDEX_1 and INDEX_6 at
     * 29. Because they are constants they can label switch cases, but two names with the same
     * value cannot both label cases of one switch, since the compiler rejects the duplicate label.
     * A value on its own therefore does not tell which constant produced it.
     */
    public static final int INDEX_4 = 3;
    public static final int INDEX_5 = 2;
    /**
     * Position 29 can be read only from an array of at least 30 entries. STYLEABLE_30, for
     * instance, holds 42 entries and accepts any position from 0 to 41. STYLEABLE_1 holds 29 and
     * accepts 0 to 28, so reading position 29 from it throws ArrayIndexOutOfBoundsException rather
     * than returning a default value.
     */
    public static final int INDEX_6 = 29;
    public static final int INDEX_7 = 3;
    public static final int INDEX_8 = 30;
    public static final int INDEX_9 = 4;
    public static final int INDEX_10 = 4;
    public static final int INDEX_11 = 30;
    public static final int INDEX_12 = 4;
    public static final int INDEX_13 = 23;
    public static final int INDEX_14 = 31;
    /**
     * A value of 0 names the first entry and works with every array here that has at least one
     * entry. The two empty arrays, STYLEABLE_4 and STYLEABLE_14, reject even position 0.
     */
    public static final int INDEX_15 = 0;
    public static final int INDEX_16 = 5;
    public static final int INDEX_17 = 5;
    public static final int INDEX_18 = 21;
    public static final int INDEX_19 = 0;
    public static final int INDEX_20 = 2;
    public static final int INDEX_21 = 31;
    public static final int INDEX_22 = 5;
    public static final int INDEX_23 = 32;
    public static final int INDEX_24 = 1;
    public static final int INDEX_25 = 7;
    public static final int INDEX_26 = 7;
    public static final int INDEX_27 = 1;
    public static final int INDEX_28 = 3;
    public static final int INDEX_29 = 32;
    public static final int INDEX_30 = 6;
    public static final int INDEX_31 = 2;
    public static final int INDEX_32 = 33;
    public static final int INDEX_33 = 8;
    public static final int INDEX_34 = 2;
    public static final int INDEX_35 = 4;
    public static final int INDEX_36 = 33;
    public static final int INDEX_37 = 7;
    public static final int INDEX_38 = 34;
    public static final int INDEX_39 = 9;
    public static final int INDEX_40 = 5;
    public static final int INDEX_41 = 34;
    public static final int INDEX_42 = 8;
    public static final int INDEX_43 = 8;
    public static final int INDEX_44 = 5;
    public static final int INDEX_45 = 35;
    public static final int INDEX_46 = 10;
    public static final int INDEX_47 = 6;
    public static final int INDEX_48 = 35;
    public static final int INDEX_49 = 36;
    public static final int INDEX_50 = 0;
    public static final int INDEX_51 = 0;
    public static final int INDEX_52 = 36;
    public static final int INDEX_53 = 14;
    public static final int INDEX_54 = 4;
    public static final int INDEX_55 = 37;
    public static final int INDEX_56 = 0;
    public static final int INDEX_57 = 1;
    public static final int INDEX_58 = 0;
    public static final int INDEX_59 = 1;
    public static final int INDEX_60 = 37;
    public static final int INDEX_61 = 3;
    /**
     * Declaration order does not follow value: INDEX_62 holds 39 while the later INDEX_67 holds
     * 38. The numeric suffix carries no position either, since INDEX_15 is 0 and INDEX_1 is 29. A
     * position comes only from the constant's own value, not from where it sits in this list.
     */
    public static final int INDEX_62 = 39;
    public static final int INDEX_63 = 1;
    public static final int INDEX_64 = 2;
    public static final int INDEX_65 = 2;
    public static final int INDEX_66 = 2;
    public static final int INDEX_67 = 38;
    public static final int INDEX_68 = 1;
    public static final int INDEX_69 = 40;
    public static final int INDEX_70 = 2;
    public static final int INDEX_71 = 3;
    public static final int INDEX_72 = 3;
    public static final int INDEX_73 = 3;
    public static final int INDEX_74 = 39;
    public static final int INDEX_75 = 19;
    public static final int INDEX_76 = 9;
    public static final int INDEX_77 = 41;
    public static final int INDEX_78 = 3;
    public static final int INDEX_79 = 4;
    public static final int INDEX_80 = 4;
    public static final int INDEX_81 = 4;
    public static final int INDEX_82 = 40;
    public static final int INDEX_83 = 4;
    public static final int INDEX_84 = 5;
    public static final int INDEX_85 = 5;
    public static final int INDEX_86 = 41;
    public static final int INDEX_87 = 0;
    public static final int INDEX_88 = 5;
    public static final int INDEX_89 = 6;
    public static final int INDEX_90 = 6;
    public static final int INDEX_91 = 42;
    public static final int INDEX_92 = 0;
    public static final int INDEX_93 = 3;
    public static final int INDEX_94 = 1;
    public static final int INDEX_95 = 6;
    public static final int INDEX_96 = 7;
    public static final int INDEX_97 = 7;
    public static final int INDEX_98 = 43;
    public static final int INDEX_99 = 2;
    public static final int INDEX_100 = 2;
    public static final int INDEX_101 = 7;
    public static final int INDEX_102 = 8;
    public static final int INDEX_103 = 8;
    public static final int INDEX_104 = 44;
    public static final int INDEX_105 = 3;
    public static final int INDEX_106 = 0;
    public static final int INDEX_107 = 8;
    public static final int INDEX_108 = 9;
    public static final int INDEX_109 = 9;
    public static final int INDEX_110 = 45;
    public static final int INDEX_111 = 9;
    public static final int INDEX_112 = 4;
    public static final int INDEX_113 = 0;
    public static final int INDEX_114 = 1;
    public static final int INDEX_115 = 9;
    public static final int INDEX_116 = 10;
    public static final int INDEX_117 = 10;
    public static final int INDEX_118 = 46;
    public static final int INDEX_119 = 2;
    public static final int INDEX_120 = 5;
    public static final int INDEX_121 = 1;
    public static final int INDEX_122 = 2;
    public static final int INDEX_123 = 11;
    public static final int INDEX_124 = 12;
    public static final int INDEX_125 = 47;
    public static final int INDEX_126 = 10;
    public static final int INDEX_127 = 3;
    public static final int INDEX_128 = 6;
    public static final int INDEX_129 = 3;
    public static final int INDEX_130 = 0;
    public static final int INDEX_131 = 12;
    public static final int INDEX_132 = 14;
    public static final int INDEX_133 = 48;
    public static final int INDEX_134 = 16;
    public static final int INDEX_135 = 0;
    public static final int INDEX_136 = 4;
    public static final int INDEX_137 = 1;
    public static final int INDEX_138 = 13;
    public static final int INDEX_139 = 49;
    public static final int INDEX_140 = 12;
    public static final int INDEX_141 = 1;
    public static final int INDEX_142 = 5;
    public static final int INDEX_143 = 2;
    public static final int INDEX_144 = 14;
    public static final int INDEX_145 = 0;
    public static final int INDEX_146 = 50;
    public static final int INDEX_147 = 0;
    public static final int INDEX_148 = 2;
    public static final int INDEX_149 = 6;
    public static final int INDEX_150 = 3;
    public static final int INDEX_151 = 6;
    public static final int INDEX_152 = 15;
    public static final int INDEX_153 = 51;
    public static final int INDEX_154 = 4;
    public static final int INDEX_155 = 1;
    public static final int INDEX_156 = 3;
    public static final int INDEX_157 = 4;
    public static final int INDEX_158 = 16;
    public static final int INDEX_159 = 0;
    public static final int INDEX_160 = 52;
    public static final int INDEX_161 = 4;
    public static final int INDEX_162 = 0;
    public static final int INDEX_163 = 5;
    public static final int INDEX_164 = 17;
    public static final int INDEX_165 = 1;
    public static final int INDEX_166 = 53;
    public static final int INDEX_167 = 1;
    public static final int INDEX_168 = 20;
    public static final int INDEX_169 = 5;
    public static final int INDEX_170 = 0;
    public static final int INDEX_171 = 5;
    public static final int INDEX_172 = 1;
    public static final int INDEX_173 = 6;
    public static final int INDEX_174 = 18;
    public static final int INDEX_175 = 2;
    public static final int INDEX_176 = 54;
    public static final int INDEX_177 = 3;
    public static final int INDEX_178 = 1;
    public static final int INDEX_179 = 6;
    public static final int INDEX_180 = 2;
    public static final int INDEX_181 = 7;
    public static final int INDEX_182 = 19;
    public static final int INDEX_183 = 3;
    public static final int INDEX_184 = 55;
    public static final int INDEX_185 = 4;
    public static final int INDEX_186 = 2;
    public static final int INDEX_187 = 7;
    public static final int INDEX_188 = 3;
    public static final int INDEX_189 = 11;
    public static final int INDEX_190 = 20;
    public static final int INDEX_191 = 4;
    public static final int INDEX_192 = 56;
    public static final int INDEX_193 = 5;
    public static final int INDEX_194 = 8;
    public static final int INDEX_195 = 4;
    public static final int INDEX_196 = 12;
    public static final int INDEX_197 = 21;
    public static final int INDEX_198 = 5;
    public static final int INDEX_199 = 57;
    public static final int INDEX_200 = 4;
    public static final int INDEX_201 = 6;
    public static final int INDEX_202 = 0;
    public static final int INDEX_203 = 9;
    public static final int INDEX_204 = 5;
    public static final int INDEX_205 = 22;
    public static final int INDEX_206 = 6;
    public static final int INDEX_207 = 58;
    public static final int INDEX_208 = 0;
    public static final int INDEX_209 = 7;
    public static final int INDEX_210 = 1;
    public static final int INDEX_211 = 10;
    public static final int INDEX_212 = 6;
    public static final int INDEX_213 = 7;
    public static final int INDEX_214 = 0;
    public static final int INDEX_215 = 23;
    public static final int INDEX_216 = 7;
    public static final int INDEX_217 = 59;
    public static final int INDEX_218 = 7;
    public static final int INDEX_219 = 8;
    public static final int INDEX_220 = 2;
    public static final int INDEX_221 = 11;
    public static final int INDEX_222 = 7;
    public static final int INDEX_223 = 1;
    public static final int INDEX_224 = 0;
    public static final int INDEX_225 = 24;
    public static final int INDEX_226 = 8;
    public static final int INDEX_227 = 60;
    public static final int INDEX_228 = 9;
    public static final int INDEX_229 = 3;
    public static final int INDEX_230 = 12;
    public static final int INDEX_231 = 8;
    public static final int INDEX_232 = 2;
    public static final int INDEX_233 = 25;
    public static final int INDEX_234 = 9;
    public static final int INDEX_235 = 61;
    public static final int INDEX_236 = 18;
    public static final int INDEX_237 = 10;
    public static final int INDEX_238 = 4;
    public static final int INDEX_239 = 15;
    public static final int INDEX_240 = 9;
    public static final int INDEX_241 = 3;
    public static final int INDEX_242 = 26;
    public static final int INDEX_243 = 10;
    /**
     * Position 64 needs an array of at least 65 entries. It cannot be used with an array such as
     * STYLEABLE_24, whose 24 entries stop at position 23, or with STYLEABLE_30, whose 42 entries
     * stop at 41.
     */
    public static final int INDEX_244 = 64;
    public static final int INDEX_245 = 0;
    public static final int INDEX_246 = 17;
    public static final int INDEX_247 = 11;
    public static final int INDEX_248 = 5;
    public static final int INDEX_249 = 16;
    public static final int INDEX_250 = 10;
    public static final int INDEX_251 = 4;
    public static final int INDEX_252 = 27;
    public static final int INDEX_253 = 11;
    public static final int INDEX_254 = 65;
    public static final int INDEX_255 = 1;
    public static final int INDEX_256 = 14;
    public static final int INDEX_257 = 10;
    public static final int INDEX_258 = 16;
    public static final int INDEX_259 = 12;
    public static final int INDEX_260 = 6;
    public static final int INDEX_261 = 11;
    public static final int INDEX_262 = 6;
    public static final int INDEX_263 = 0;
    public static final int INDEX_264 = 28;
    public static final int INDEX_265 = 12;
    public static final int INDEX_266 = 66;
    public static final int INDEX_267 = 12;
    public static final int INDEX_268 = 13;
    public static final int INDEX_269 = 7;
    public static final int INDEX_270 = 0;
    public static final int INDEX_271 = 12;
    public static final int INDEX_272 = 7;
    public static final int INDEX_273 = 29;
    public static final int INDEX_274 = 13;
    public static final int INDEX_275 = 11;
    public static final int INDEX_276 = 67;
    public static final int INDEX_277 = 14;
    public static final int INDEX_278 = 8;
    public static final int INDEX_279 = 13;
    public static final int INDEX_280 = 8;
    public static final int INDEX_281 = 14;
    public static final int INDEX_282 = 68;
    public static final int INDEX_283 = 0;
    public static final int INDEX_284 = 15;
    public static final int INDEX_285 = 9;
    public static final int INDEX_286 = 0;
    public static final int INDEX_287 = 14;
    public static final int INDEX_288 = 9;
    public static final int INDEX_289 = 0;
    public static final int INDEX_290 = 15;
    public static final int INDEX_291 = 69;
    public static final int INDEX_292 = 0;
    public static final int INDEX_293 = 16;
    public static final int INDEX_294 = 10;
    public static final int INDEX_295 = 1;
    public static final int INDEX_296 = 15;
    public static final int INDEX_297 = 10;
    public static final int INDEX_298 = 0;
    public static final int INDEX_299 = 16;
    public static final int INDEX_300 = 70;
    public static final int INDEX_301 = 8;
    public static final int INDEX_302 = 11;
    public static final int INDEX_303 = 17;
    public static final int INDEX_304 = 11;
    public static final int INDEX_305 = 16;
    public static final int INDEX_306 = 1;
    public static final int INDEX_307 = 17;
    public static final int INDEX_308 = 71;
    public static final int INDEX_309 = 6;
    public static final int INDEX_310 = 15;
    public static final int INDEX_311 = 8;
    public static final int INDEX_312 = 18;
    public static final int INDEX_313 = 12;
    public static final int INDEX_314 = 19;
    public static final int INDEX_315 = 2;
    public static final int INDEX_316 = 18;
    public static final int INDEX_317 = 72;
    public static final int INDEX_318 = 19;
    public static final int INDEX_319 = 13;
    public static final int INDEX_320 = 20;
    public static final int INDEX_321 = 0;
    public static final int INDEX_322 = 3;
    public static final int INDEX_323 = 19;
    /**
     * 73 is the highest value among the INDEX constants, and none is negative, so every position
     * declared here lies between 0 and 73. Position 73 is the 74th entry, so it fits only an array
     * of at least 74 elements.
     */
    public static final int INDEX_324 = 73;
    public static final int INDEX_325 = 20;
    public static final int INDEX_326 = 14;
    public static final int INDEX_327 = 0;
    public static final int INDEX_328 = 21;
    public static final int INDEX_329 = 0;
    public static final int INDEX_330 = 1;
    public static final int INDEX_331 = 4;
    public static final int INDEX_332 = 20;
    public static final int INDEX_333 = 13;
    public static final int INDEX_334 = 0;
    public static final int INDEX_335 = 21;
    public static final int INDEX_336 = 15;
    public static final int INDEX_337 = 1;
    public static final int INDEX_338 = 1;
    public static final int INDEX_339 = 2;
    public static final int INDEX_340 = 5;
    public static final int INDEX_341 = 21;
    public static final int INDEX_342 = 0;
    public static final int INDEX_343 = 15;
    public static final int INDEX_344 = 22;
    public static final int INDEX_345 = 16;
    public static final int INDEX_346 = 2;
    public static final int INDEX_347 = 0;
    public static final int INDEX_348 = 3;
    public static final int INDEX_349 = 6;
    public static final int INDEX_350 = 22;
    public static final int INDEX_351 = 1;
    public static final int INDEX_352 = 2;
    public static final int INDEX_353 = 3;
    public static final int INDEX_354 = 23;
    public static final int INDEX_355 = 17;
    public static final int INDEX_356 = 1;
    public static final int INDEX_357 = 0;
    public static final int INDEX_358 = 4;
    public static final int INDEX_359 = 7;
    public static final int INDEX_360 = 23;
    public static final int INDEX_361 = 2;
    public static final int INDEX_362 = 1;
    public static final int INDEX_363 = 24;
    public static final int INDEX_364 = 18;
    public static final int INDEX_365 = 2;
    public static final int INDEX_366 = 1;
    public static final int INDEX_367 = 5;
    public static final int INDEX_368 = 8;
    public static final int INDEX_369 = 24;
    public static final int INDEX_370 = 25;
    public static final int INDEX_371 = 19;
    public static final int INDEX_372 = 3;
    public static final int INDEX_373 = 6;
    public static final int INDEX_374 = 9;
    public static final int INDEX_375 = 25;
    public static final int INDEX_376 = 5;
    public static final int INDEX_377 = 26;
    public static final int INDEX_378 = 20;
    public static final int INDEX_379 = 13;
    public static final int INDEX_380 = 7;
    public static final int INDEX_381 = 26;
    public static final int INDEX_382 = 0;
    public static final int INDEX_383 = 27;
    public static final int INDEX_384 = 21;
    public static final int INDEX_385 = 1;
    public static final int INDEX_386 = 0;
    public static final int INDEX_387 = 8;
    public static final int INDEX_388 = 27;
    public static final int INDEX_389 = 1;
    public static final int INDEX_390 = 1;
    public static final int INDEX_391 = 28;
    public static final int INDEX_392 = 22;
    public static final int INDEX_393 = 2;
    public static final int INDEX_394 = 1;
    public static final int INDEX_395 = 9;
    public static final int INDEX_396 = 28;
    public static final int INDEX_397 = 2;
    /**
     * The last INDEX constant. A value of 6 fits only an array of seven or more entries;
     * STYLEABLE_8, for example, has six entries, so its last valid position is 5.
     */
    public static final int INDEX_398 = 6;
    /**
     * Unlike the INDEX fields, an array is not a compile-time constant. It is allocated once when
     * the class initializes, and every reader shares that one object. final fixes only the
     * reference, so the elements stay writable and a write through any reader is seen by all
     * others. The 29 entries occupy positions 0 to 28; the value 2130968990, for example, sits at
     * position 12.
     */
    public static final int[] STYLEABLE_1 = new int[]{2130968648, 2130968655, 2130968656, 2130968873,2130968874, 2130968875, 2130968876, 2130968877,2130968878, 2130968936, 2130968954, 2130968955,2130968990, 2130969113, 2130969121, 2130969128, 2130969129, 2130969133,2130969146,2130969171, 2130969300, 2130969424, 2130969477, 2130969484, 2130969485, 2130969594, 2130969598, 2130969721, 2130969735};
    /**
     * A one-entry array accepts only position 0. Its sole value, 16842931, is also the first entry
     * of STYLEABLE_44, STYLEABLE_69 and STYLEABLE_102, so the same value can be reached through
     * several arrays, each at its own position.
     */
    public static final int[] STYLEABLE_2 = new int[]{16842931};
    public static final int[] STYLEABLE_3 = new int[]{16843071};
    /**
     * An empty array has length 0. A loop over it runs zero times, and any read, even at position
     * 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] STYLEABLE_4 = new int[]{};
    /**
     * Entries shared with STYLEABLE_1 need not share positions. 2130968648 and 2130968655 are at
     * positions 0 and 1 in both arrays, but 2130969113 is at position 3 here and at position 13
     * there. A position is correct only for the one array it was counted against.
     */
    public static final int[] STYLEABLE_5 = new int[]{2130968648, 2130968655, 2130968790, 2130969113, 2130969598, 2130969735};
    public static final int[] STYLEABLE_6 = new int[]{2130969017, 2130969153};
    public static final int[] STYLEABLE_7 = new int[]{16842994, 2130968720, 2130968723, 2130969289, 2130969290, 2130969420, 2130969542, 2130969550};
    public static final int[] STYLEABLE_8 = new int[]{16843036, 16843156, 16843157, 16843158,16843532, 16843533};
    public static final int[] STYLEABLE_9 = new int[]{16842960, 16843161};
    public static final int[] STYLEABLE_10 = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] STYLEABLE_11 = new int[]{16842964, 16843919, 16844096, 2130968990, 2130969018, 2130969278, 2130969279, 2130969280, 2130969584};
    public static final int[] STYLEABLE_12 = new int[]{2130969575, 2130969576, 2130969580, 2130969581};
    public static final int[] STYLEABLE_13 = new int[]{2130969274, 2130969275, 2130969276};
    /**
     * Also empty, yet a separate object from STYLEABLE_4. The two compare unequal with ==, while
     * java.util.Arrays.equals reports them equal, since both have length 0.
     */
    public static final int[] STYLEABLE_14 = new int[]{};
    public static final int[] STYLEABLE_15 = new int[]{16843033, 2130969564, 2130969718, 2130969719};
    public static final int[] STYLEABLE_16 = new int[]{16843074, 2130969712, 2130969713, 2130969714};
    public static final int[] STYLEABLE_17 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] STYLEABLE_18 = new int[]{16842804,2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968970, 2130968971, 2130968972, 2130968973, 2130968975, 2130968976, 2130968977, 2130968978, 2130968994, 2130969050, 2130969088, 2130969097, 2130969200, 2130969282, 2130969640, 2130969689};
    /**
     * The run 2130968579 to 2130968591 fills positions 2 to 14, but 2130968592 is skipped, so
     * 2130968593 lands at position 15 rather than 16. Positions in this array, as in the others,
     * come from counting entries, not from subtracting values.
     */
    public static final int[] STYLEABLE_19 = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587,2130968588,2130968589, 2130968590, 2130968591, 2130968593,2130968594,2130968595, 2130968596, 2130968597, 2130968598,2130968599, 2130968600, 2130968601,2130968602,2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968616, 2130968618, 2130968619, 2130968620, 2130968621, 2130968639, 2130968693, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968725, 2130968726, 2130968743, 2130968754, 2130968803, 2130968804, 2130968805, 2130968807, 2130968808, 2130968809, 2130968810, 2130968835,2130968837, 2130968859, 2130968888, 2130968951, 2130968952, 2130968953,2130968960, 2130968965, 2130968983,2130968984, 2130968987, 2130968988, 2130968989, 2130969128, 2130969144, 2130969285, 2130969286, 2130969287, 2130969288, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969450, 2130969451, 2130969452, 2130969476, 2130969478, 2130969489, 2130969491, 2130969492, 2130969493, 2130969512, 2130969513, 2130969514, 2130969515, 2130969560, 2130969561, 2130969605, 2130969663, 2130969665, 2130969666, 2130969667, 2130969669, 2130969670, 2130969671, 2130969672, 2130969678, 2130969679, 2130969738, 2130969739, 2130969741, 2130969742, 2130969778, 2130969787, 2130969788, 2130969789, 2130969790, 2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969796};
    public static final int[] STYLEABLE_20 = new int[]{2130968638, 2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130969130, 2130969131, 2130969199, 2130969359, 2130969364, 2130969430, 2130969432, 2130969776, 2130969777};
    public static final int[] STYLEABLE_21 = new int[]{16843065, 2130969118, 2130969147, 2130969152, 2130969372, 2130969531, 2130969533,2130969750,2130969753,2130969760};
    public static final int[] STYLEABLE_22 = new int[]{2130968617, 2130968657, 2130968990, 2130969036, 2130969037, 2130969038,2130969039, 2130969040, 2130969041, 2130969042, 2130969122, 2130969369, 2130969423,2130969442, 2130969444, 2130969445, 2130969499};
    public static final int[] STYLEABLE_23 = new int[]{16843072, 2130968865, 2130969165, 2130969518, 2130969526};
    /**
     * 24 entries, at positions 0 to 23. The adjacent values 2130969518 and 2130969526 sit at
     * positions 21 and 22 here. The same pair makes up the whole of STYLEABLE_84 at positions 0
     * and 1, and it recurs in several arrays below at other positions.
     */
    public static final int[] STYLEABLE_24 = new int[]{16843039, 16843040, 16843840, 2130968657, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968688, 2130968689, 2130968690, 2130968691, 2130969107, 2130969306, 2130969307, 2130969308, 2130969442, 2130969444, 2130969445, 2130969449, 2130969518, 2130969526, 2130969530};
    public static final int[] STYLEABLE_25 = new int[]{2130968624};
    public static final int[] STYLEABLE_26 = new int[]{2130969488, 2130969529};
    public static final int[] STYLEABLE_27 = new int[]{16843071, 16843072, 2130968729, 2130968730, 2130968731, 2130968733, 2130968734, 2130968735, 2130968879, 2130968880, 2130968882, 2130968883, 2130968885};
    public static final int[] STYLEABLE_28 = new int[]{2130968737};
    public static final int[] STYLEABLE_29 = new int[]{16843016, 2130968740, 2130968741, 2130968742};
    /**
     * 42 entries at positions 0 to 41, each value larger than the one before it. Placing a new
     * value in order inside this list would shift every later entry by one position, so any
     * position counted past that point would then read a different value.
     */
    public static final int[] STYLEABLE_30 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968746, 2130968747, 2130968751, 2130968752, 2130968755, 2130968756, 2130968757, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968770, 2130968771, 2130968772, 2130968774, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130969006, 2130969119, 2130969134, 2130969138, 2130969501, 2130969518, 2130969526, 2130969539, 2130969680, 2130969691};
    public static final int[] STYLEABLE_31 = new int[]{2130968745, 2130968766, 2130968767, 2130968768, 2130969516, 2130969551, 2130969552};
    public static final int[] STYLEABLE_32 = new int[]{2130969148, 2130969150, 2130969151};
    public static final int[] STYLEABLE_33 = new int[]{2130968779, 2130968782};
    public static final int[] STYLEABLE_34 = new int[]{2130968780, 2130969337, 2130969517};
    public static final int[] STYLEABLE_35 = new int[]{2130968794, 2130968795, 2130968796, 2130968886, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969035, 2130969099, 2130969363, 2130969506, 2130969508, 2130969585, 2130969721, 2130969723, 2130969724, 2130969731, 2130969734, 2130969737};
    public static final int[] STYLEABLE_36 = new int[]{2130969210, 2130969211};
    public static final int[] STYLEABLE_37 = new int[]{16843173, 16843551, 16844359, 2130968625, 2130969195};
    public static final int[] STYLEABLE_38 = new int[]{16843015, 2130968717, 2130968727, 2130968728};
    /**
     * STYLEABLE_39 and STYLEABLE_42 open with the same thirteen values, then STYLEABLE_42 inserts
     * 16843189 and 16843190, so each later shared value sits two positions further along there.
     * 16843551 is at position 13 here and at position 15 in STYLEABLE_42. Inserting or removing an
     * entry in any array moves all entries after it, which changes what every position past that
     * point reads.
     */
    public static final int[] STYLEABLE_39 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,16843559,16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968677, 2130968678, 2130968679, 2130968739, 2130968869, 2130968969, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,2130969235,2130969236,2130969237,2130969238,2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969255, 2130969256, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969414,2130969415, 2130969459, 2130969470, 2130969764, 2130969766, 2130969779};
    public static final int[] STYLEABLE_40 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968677, 2130968678, 2130968679, 2130968739, 2130968866, 2130968869, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969203, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,2130969235,2130969236,2130969237,2130969238,2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969255, 2130969256, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969272};
    public static final int[] STYLEABLE_41 = new int[]{2130968871, 2130969474};
    /**
     * Shares most of STYLEABLE_39 but also holds 2130968950 between 2130968869 and 2130968969,
     * which STYLEABLE_39 lacks, so entries past that point sit yet another position later. It also
     * ends at 2130969766 and so lacks 2130969779, the final value of STYLEABLE_39.
     */
    public static final int[] STYLEABLE_42 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,16843558, 16843559,16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968677, 2130968678, 2130968679, 2130968739, 2130968869, 2130968950, 2130968969, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,2130969235,2130969236,2130969237,2130969238,2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969255, 2130969256, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969414,2130969415, 2130969459, 2130969470, 2130969764, 2130969766};
    public static final int[] STYLEABLE_43 = new int[]{2130969194, 2130969583};
    public static final int[] STYLEABLE_44 = new int[]{16842931, 2130969207, 2130969208, 2130969209, 2130969254, 2130969266, 2130969267};
    public static final int[] STYLEABLE_45 = new int[]{2130968637, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968937, 2130968938};
    public static final int[] STYLEABLE_46 = new int[]{2130968635, 2130968636, 2130968676, 2130968802, 2130968974, 2130969106, 2130969559, 2130969693};
    /**
     * The same single value, 2130968990, is at position 0 here, at position 1 in STYLEABLE_48 and
     * at position 12 in STYLEABLE_1. This is another case where one id is reached through
     * different arrays at different positions.
     */
    public static final int[] STYLEABLE_47 = new int[]{2130968990};
    public static final int[] STYLEABLE_48 = new int[]{2130968793, 2130968990, 2130969028, 2130969029, 2130969119, 2130969539,2130969543};
    public static final int[] STYLEABLE_49 = new int[]{2130968680, 2130968681};
    public static final int[] STYLEABLE_50 = new int[]{16842766, 2130968657, 2130968658, 2130968692, 2130968990, 2130969006, 2130969043, 2130969044, 2130969119, 2130969132, 2130969361, 2130969483,2130969501,2130969518,2130969526,2130969539, 2130969772};
    public static final int[] STYLEABLE_51 = new int[]{2130968680};
    public static final int[] STYLEABLE_52 = new int[]{2130969182, 2130969283};
    public static final int[] STYLEABLE_53 = new int[]{2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095};
    public static final int[] STYLEABLE_54 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969087, 2130969096, 2130969097, 2130969098, 2130969771};
    public static final int[] STYLEABLE_55 = new int[]{16843017, 16843264, 2130969102};
    /**
     * Three entries at positions 0 to 2, with 16842961 last at position 2.
     */
    public static final int[] STYLEABLE_56 = new int[]{16842755, 16842960, 16842961};
    /**
     * Differs from STYLEABLE_56 only by leaving out 16842960, so 16842961 moves from position 2
     * there to position 1 here, and position 2 does not exist in this two-entry array.
     */
    public static final int[] STYLEABLE_57 = new int[]{16842755, 16842961};
    public static final int[] STYLEABLE_58 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] STYLEABLE_59 = new int[]{16843173, 16844052};
    public static final int[] STYLEABLE_60 = new int[]{2130968627, 2130968711, 2130968887, 2130968924, 2130969440, 2130969502, 2130969503, 2130969504,2130969781};
    public static final int[] STYLEABLE_61 = new int[]{2130969306, 2130969307, 2130969308, 2130969442, 2130969444, 2130969445, 2130969447, 2130969449};
    public static final int[] STYLEABLE_62 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968929, 2130969103, 2130969414, 2130969416, 2130969764, 2130969766};
    /**
     * STYLEABLE_63 and STYLEABLE_65 both hold 20 entries and differ only at their tail:
     * STYLEABLE_65 has 2130969782 where STYLEABLE_63 ends with 2130969786. Because the lengths
     * match, the shift is hidden: 2130969783 is at position 16 here but at 17 in STYLEABLE_65, and
     * a length check alone cannot catch a position counted against the wrong array.
     */
    public static final int[] STYLEABLE_63 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968929, 2130969103, 2130969414, 2130969416, 2130969764, 2130969766, 2130969783, 2130969784, 2130969785, 2130969786};
    public static final int[] STYLEABLE_64 = new int[]{2130968929, 2130968969, 2130969103, 2130969192, 2130969416,2130969459,2130969461,2130969462,2130969463, 2130969464, 2130969553, 2130969764};
    public static final int[] STYLEABLE_65 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968929, 2130969103, 2130969414, 2130969416, 2130969764, 2130969766, 2130969782, 2130969783, 2130969784, 2130969785};
    public static final int[] STYLEABLE_66 = new int[]{2130969103, 2130969416, 2130969417, 2130969418, 2130969433, 2130969435, 2130969436, 2130969768, 2130969769, 2130969770};
    /**
     * The long run from 2130969212 onward skips 2130969243 here, although STYLEABLE_39,
     * STYLEABLE_40 and STYLEABLE_42 include it. Within this array, everything after 2130969242
     * therefore sits one place earlier than an unbroken run would put it, and a position counted
     * in those arrays cannot be carried over.
     */
    public static final int[] STYLEABLE_67 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968677, 2130968678, 2130968679,2130968739,2130968869, 2130969212,2130969213, 2130969214,2130969215,2130969216,2130969217,2130969218,2130969219,2130969220,2130969221,2130969222,2130969223,2130969224,2130969225,2130969226,2130969227,2130969228,2130969229,2130969230,2130969231,2130969232,2130969233,2130969234,2130969235,2130969236,2130969237,2130969238,2130969239,2130969240,2130969241,2130969242, 2130969244, 2130969245, 2130969246, 2130969247,2130969248,2130969249,2130969250,2130969251,2130969252,2130969253,2130969255,2130969256,2130969260,2130969261,2130969262,2130969263, 2130969264,2130969265, 2130969360, 2130969366, 2130969371,2130969375};
    public static final int[] STYLEABLE_68 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968955, 2130968963, 2130969367, 2130969537};
    public static final int[] STYLEABLE_69 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] STYLEABLE_70 = new int[]{2130969145, 2130969149, 2130969759};
    public static final int[] STYLEABLE_71 = new int[]{16843436, 16843437};
    public static final int[] STYLEABLE_72 = new int[]{2130968650, 2130968651, 2130968652, 2130968653, 2130968657};
    public static final int[] STYLEABLE_73 = new int[]{2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314};
    public static final int[] STYLEABLE_74 = new int[]{16843296, 16843916, 2130968982, 2130969546, 2130969547, 2130969548, 2130969549};
    public static final int[] STYLEABLE_75 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968896, 2130968990, 2130969133, 2130969135,2130969136, 2130969137, 2130969139, 2130969140, 2130969501, 2130969518, 2130969526, 2130969586, 2130969587, 2130969736};
    public static final int[] STYLEABLE_76 = new int[]{16842766, 2130968744, 2130969516, 2130969552};
    /**
     * Every literal in these arrays must fit an int. 2130969799, the largest value in this array,
     * is still below Integer.MAX_VALUE of 2147483647; a value above that limit would not compile
     * as an int literal. The array's 11 entries take positions 0 to 10.
     */
    public static final int[] STYLEABLE_77 = new int[]{16843277,2130968657,2130968939,2130968940,2130968941,2130968942, 2130969429,2130969490, 2130969797,2130969798,2130969799};
    public static final int[] STYLEABLE_78 = new int[]{16843191,16843192,16843193,16843194,2130969163,2130969175,2130969176,2130969183,2130969184,2130969189};
    public static final int[] STYLEABLE_79 = new int[]{16843237, 2130968732, 2130968746, 2130968748,2130968749,2130968750,2130968751, 2130969501, 2130969518, 2130969526, 2130969577,2130969586,2130969587};
    public static final int[] STYLEABLE_80 = new int[]{16843015, 2130968717, 2130968719, 2130968721, 2130968722, 2130968727,2130968738, 2130968753, 2130969007, 2130969014, 2130969774};
    public static final int[] STYLEABLE_81 = new int[]{2130969578, 2130969579};
    public static final int[] STYLEABLE_82 = new int[]{2130968956, 2130968961, 2130968962, 2130968964, 2130969201};
    public static final int[] STYLEABLE_83 = new int[]{2130968727, 2130969774};
    public static final int[] STYLEABLE_84 = new int[]{2130969518, 2130969526};
    public static final int[] STYLEABLE_85 = new int[]{2130969697,2130969698,2130969699,2130969700,2130969754,2130969755,2130969756};
    public static final int[] STYLEABLE_86 = new int[]{16843958, 16844159, 2130969282};
    /**
     * Same length as STYLEABLE_86, and the two differ only at position 0 (16842804 here, 16843958
     * there). Positions 1 and 2 read the same values, 16844159 and 2130969282, from either array.
     */
    public static final int[] STYLEABLE_87 = new int[]{16842804, 16844159, 2130969282};
    public static final int[] STYLEABLE_88 = new int[]{2130968657, 2130968781, 2130969193};
    public static final int[] STYLEABLE_89 = new int[]{2130969301, 2130969303, 2130969423,2130969595,2130969722};
    public static final int[] STYLEABLE_90 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] STYLEABLE_91 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968626, 2130968872, 2130969139, 2130969140, 2130969431, 2130969532, 2130969744};
    public static final int[] STYLEABLE_92 = new int[]{16842926, 16843052,16843053,16843054,16843055,16843056,16843057, 2130969482,2130969588};
    /**
     * The comma after the last value is allowed in Java array initializers and adds no element.
     * The array has six entries at positions 0 to 5.
     */
    public static final int[] STYLEABLE_93 = new int[]{2130969376, 2130969377, 2130969378, 2130969379,2130969380,2130969381,};
    public static final int[] STYLEABLE_94 = new int[]{2130968630,2130968969,2130969413,2130969415,2130969459,2130969764};
    public static final int[] STYLEABLE_95 = new int[]{2130969434, 2130969437};
    public static final int[] STYLEABLE_96 = new int[]{2130968633, 2130968925, 2130969203, 2130969382, 2130969414, 2130969540};
    public static final int[] STYLEABLE_97 = new int[]{2130968943, 2130969204};
    public static final int[] STYLEABLE_98 = new int[]{2130969637, 2130969638, 2130969639};
    public static final int[] STYLEABLE_99 = new int[]{16843093, 16843097, 16843173, 2130969305, 2130969518};
    public static final int[] STYLEABLE_100 = new int[]{2130968615, 2130968657, 2130968990, 2130969161, 2130969162,2130969167,2130969168,2130969172, 2130969173,2130969174,2130969186, 2130969187,2130969188,2130969189,2130969198,2130969368};
    public static final int[] STYLEABLE_101 = new int[]{2130969112, 2130969170, 2130969370, 2130969442, 2130969447, 2130969449, 2130969518,2130969526};
    public static final int[] STYLEABLE_102 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968695,2130968961,2130968962, 2130968980,2130968990,2130969112,2130969162,2130969164,2130969166, 2130969167,  2130969168, 2130969169, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969185, 2130969187, 2130969189, 2130969190, 2130969368, 2130969518, 2130969526,  2130969589, 2130969590, 2130969591, 2130969592, 2130969745};
    public static final int[] STYLEABLE_103 = new int[]{2130968778, 2130969636};
    public static final int[] STYLEABLE_104 = new int[]{2130968966, 2130968967, 2130968968, 2130969281, 2130969356, 2130969365, 2130969419, 2130969427, 2130969438,2130969746,2130969747,2130969748};
    public static final int[] STYLEABLE_105 = new int[]{16843126, 16843465, 2130969439};
    public static final int[] STYLEABLE_106 = new int[]{2130969574};
    public static final int[] STYLEABLE_107 = new int[]{16842972, 16843551, 2130969243, 2130969414, 2130969779};
    public static final int[] STYLEABLE_108 = new int[]{2130969337};
    public static final int[] STYLEABLE_109 = new int[]{2130969373,2130969775};
    public static final int[] STYLEABLE_110 = new int[]{2130969441, 2130969448};
    public static final int[] STYLEABLE_111 = new int[]{16842948, 16842987, 16842993, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969205,2130969500,2130969558,2130969565};
    public static final int[] STYLEABLE_112 = new int[]{2130969155};
    public static final int[] STYLEABLE_113 = new int[]{2130968687};
    public static final int[] STYLEABLE_114 = new int[]{16842804, 16843087, 16843088, 2130968657, 2130968944, 2130968946, 2130968990, 2130969100, 2130969120, 2130969423, 2130969586, 2130969587,2130969720};
    public static final int[] STYLEABLE_115 = new int[]{16842804,16842970,16843039,16843087,16843088,16843296,16843364,2130968628,2130968629,2130968640,2130968647,2130968657,2130968783,2130968864,2130968945,2130969109,2130969112,2130969120,2130969141,2130969202,2130969486,2130969487,2130969509,2130969510,2130969511,2130969593,2130969602,2130969773,2130969780};
    public static final int[] STYLEABLE_116 = new int[]{2130968891,2130968892,2130968893,2130968894,2130968895,2130968897,2130968898,2130968899,2130968900,2130968901};
    public static final int[] STYLEABLE_117 = new int[]{2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130969518,2130969526, 2130969586, 2130969587};
    public static final int[] STYLEABLE_118 = new int[]{16843039, 16843040, 16843840, 2130968657, 2130968682, 2130968890, 2130969518,2130969526};
    public static final int[] STYLEABLE_119 = new int[]{16842766,16842788,16843078,16843486,16843487,2130969110,2130969111,2130969196,2130969197,2130969374,2130969694, 2130969695, 2130969696, 2130969701, 2130969702, 2130969703, 2130969707, 2130969708, 2130969709, 2130969710, 2130969711, 2130969715, 2130969716, 2130969717, 2130969750, 2130969751, 2130969752, 2130969757, 2130969758, 2130969759};
    public static final int[] STYLEABLE_120 = new int[]{2130969555, 2130969556, 2130969557};
    public static final int[] STYLEABLE_121 = new int[]{16843039, 2130968613, 2130968631, 2130968654, 2130968657, 2130968658,2130968990, 2130969357, 2130969518, 2130969526};
    public static final int[] STYLEABLE_122 = new int[]{16842930,16843126,16843131,16843362,2130969477};
    public static final int[] STYLEABLE_123 = new int[]{16842960, 2130968870};
    /**
     * Holds exactly the same six values in the same order as STYLEABLE_8 but is a separate array
     * object. STYLEABLE_8 == STYLEABLE_124 is false, Arrays.equals on the two is true, and a write
     * to an element of either leaves the other unchanged.
     */
    public static final int[] STYLEABLE_124 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * The lone value 16843161 is at position 0 here, at position 1 in STYLEABLE_9 and at position
     * 0 in STYLEABLE_10.
     */
    public static final int[] STYLEABLE_125 = new int[]{16843161};
    public static final int[] STYLEABLE_126 = new int[]{2130968947};
    /**
     * One initializer that continues onto the next line; the line break adds nothing. The array
     * holds 14 entries at positions 0 to 13, with 2130969706 at position 10.
     */
    public static final int[] STYLEABLE_127 = new int[]{16843044, 16843045, 16843074, 2130969541, 2130969562, 2130969603, 2130969604, 2130969606, 2130969704, 2130969705,
            2130969706,2130969749, 2130969761, 2130969762};
    /**
     * The lone value 2130969774 is also the last entry of STYLEABLE_83, at position 1, and of
     * STYLEABLE_80, at position 10.
     */
    public static final int[] STYLEABLE_128 = new int[]{2130969774};
    public static final int[] STYLEABLE_129 = new int[]{16842754, 16842994, 16843087};
    /**
     * 27 entries. The values climb by one from 2130969607 to 2130969628 at positions 0 to 21, but
     * 2130969629 and 2130969632 are absent. A position therefore cannot be computed as value minus
     * first value: 2130969630 is at position 22, not 23, and 2130969633 is at 24, not 26.
     */
    public static final int[] STYLEABLE_130 = new int[]{2130969607, 2130969608, 2130969609, 2130969610, 2130969611, 2130969612, 2130969613, 2130969614, 2130969615, 2130969616, 2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969626, 2130969627, 2130969628, 2130969630, 2130969631, 2130969633, 2130969634, 2130969635};
    public static final int[] STYLEABLE_131 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969088, 2130969097, 2130969640, 2130969689};
    public static final int[] STYLEABLE_132 = new int[]{2130969684};
    public static final int[] STYLEABLE_133 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968926,2130968927,2130968996,2130968997,2130968998,2130968999,2130969000,2130969001,2130969002,2130969003,2130969008,2130969009,2130969010,2130969011,2130969012,2130969013, 2130969015, 2130969016, 2130969019, 2130969114,2130969115,2130969116,2130969117,2130969124,2130969125,2130969126,2130969127,2130969454,2130969455, 2130969456,2130969457, 2130969458, 2130969471,2130969472,2130969473,2130969479,2130969480,2130969481, 2130969518, 2130969526,2130969567,2130969568,2130969569,2130969570,2130969571,2130969572,2130969573, 2130969599,2130969600,2130969601};
    public static final int[] STYLEABLE_134 = new int[]{16842804, 2130969004, 2130969005};
    public static final int[] STYLEABLE_135 = new int[]{16842927, 16843072, 2130968718, 2130968791, 2130968792, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130969300, 2130969302, 2130969358, 2130969368, 2130969421, 2130969422, 2130969477, 2130969594, 2130969596, 2130969597, 2130969721, 2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969732, 2130969733};
    public static final int[] STYLEABLE_136 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657, 2130969538};
    /**
     * Eleven entries, running from 16843552 to 16843560 and then 16843770 and 16843840.
     * STYLEABLE_62 holds the same run but starts with 16843551, so 16843552 is at position 0 here
     * and at position 1 there.
     */
    public static final int[] STYLEABLE_137 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    public static final int[] STYLEABLE_138 = new int[]{16842960, 2130968646, 2130968867, 2130968868, 2130968985,2130969204,2130969411,2130969459,2130969566,2130969763,2130969765};
    public static final int[] STYLEABLE_139 = new int[]{2130968870, 2130969495, 2130969496, 2130969497, 2130969498};
    public static final int[] STYLEABLE_140 = new int[]{16842752, 16842970, 2130969443, 2130969446, 2130969692};
    public static final int[] STYLEABLE_141 = new int[]{16842964, 2130968657, 2130968658};
    /**
     * The lone value 16842948 is the first entry of STYLEABLE_39, STYLEABLE_40, STYLEABLE_42,
     * STYLEABLE_67 and STYLEABLE_111, and the second of STYLEABLE_68.
     */
    public static final int[] STYLEABLE_142 = new int[]{16842948};
    /**
     * The final field. Static initializers run in textual order, so this array is the last one
     * assigned while the class initializes. The JVM runs that initialization once under a lock, so
     * a thread that reads any STYLEABLE field sees all of them fully built. This array's three
     * entries take positions 0 to 2.
     */
    public static final int[] STYLEABLE_143 = new int[]{16842960, 16842994, 16842995};
}
