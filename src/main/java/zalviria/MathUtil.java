/*
 * Holds a large set of named integer and boolean constants, together with one arithmetic helper,
 * approxLength, that estimates the length of a 2-D vector from its two components without a square
 * root. SCREEN_WIDTH and SCREEN_HEIGHT are read by the text box to restore the full-screen clip.
 * The constants are static final with literal values, so Java inlines them into every class that
 * uses them: changing one means recompiling those classes too.
 */
package zalviria;

public class MathUtil {
    /**
     * Of the FLAG constants only FLAG_7 and FLAG_14 are false. Code that tests any of them against
     * a compile-time constant can have the untaken branch removed by the compiler.
     */
    public static final boolean FLAG_1 = true;
    /**
     * The RES values are declared out of numeric order, and some pairs share a value. Searching by
     * value can therefore find more than one name.
     */
    public static final short RES_341 = 341;
    public static final short RES_340 = 340;
    public static final short RES_334 = 334;
    public static final short RES_335 = 335;
    public static final short RES_336 = 336;
    public static final short RES_330 = 330;
    public static final short RES_328 = 328;
    public static final short RES_333 = 333;
    public static final short RES_338 = 338;
    public static final short RES_329 = 329;
    public static final short RES_331 = 331;
    public static final short RES_337 = 337;
    public static final short RES_324 = 324;
    public static final short RES_332 = 332;
    public static final short RES_339 = 339;
    public static final short RES_327 = 327;
    public static final short RES_325 = 325;
    public static final short RES_299 = 299;
    public static final short RES_347 = 347;
    public static final short RES_348 = 348;
    public static final short RES_326 = 326;
    public static final short RES_349 = 349;
    public static final short RES_24 = 24;
    public static final short RES_30 = 30;
    public static final short RES_27 = 27;
    public static final short RES_20 = 20;
    public static final short RES_32 = 32;
    public static final short RES_28 = 28;
    public static final short RES_33 = 33;
    public static final short RES_29 = 29;
    public static final short RES_21 = 21;
    public static final short RES_34 = 34;
    public static final short RES_22 = 22;
    /**
     * Holds the same value as RES_24 but is a separate constant, so changing one leaves the other
     * unchanged. The same holds for RES_341_ALT, RES_340_ALT, CONFIG_173_ALT, BOUND_198_ALT and
     * INDEX_23_ALT.
     */
    public static final short RES_24_ALT = 24;
    public static final short RES_25 = 25;
    public static final short RES_26 = 26;
    public static final short RES_31 = 31;
    public static final short RES_95 = 95;
    public static final short RES_96 = 96;
    public static final short RES_97 = 97;
    public static final short RES_98 = 98;
    public static final short RES_99 = 99;
    public static final short RES_103 = 103;
    public static final short RES_102 = 102;
    public static final short RES_344 = 344;
    public static final short RES_343 = 343;
    public static final short RES_101 = 101;
    public static final short RES_100 = 100;
    public static final short RES_107 = 107;
    public static final short RES_106 = 106;
    public static final short RES_105 = 105;
    public static final short RES_104 = 104;
    public static final short RES_111 = 111;
    public static final short RES_110 = 110;
    public static final short RES_346 = 346;
    public static final short RES_345 = 345;
    public static final short RES_108 = 108;
    public static final short RES_109 = 109;
    public static final short RES_117 = 117;
    public static final short RES_114 = 114;
    public static final short RES_113 = 113;
    public static final short RES_116 = 116;
    public static final short RES_115 = 115;
    public static final short RES_35 = 35;
    public static final short RES_43 = 43;
    public static final short RES_39 = 39;
    public static final short RES_40 = 40;
    public static final short RES_42 = 42;
    public static final short RES_41 = 41;
    public static final short RES_37 = 37;
    public static final short RES_38 = 38;
    public static final short RES_36 = 36;
    public static final short RES_44 = 44;
    public static final short RES_45 = 45;
    public static final short RES_46 = 46;
    public static final short RES_52 = 52;
    public static final short RES_51 = 51;
    public static final short RES_54 = 54;
    public static final short RES_53 = 53;
    public static final short RES_48 = 48;
    public static final short RES_350 = 350;
    public static final short RES_56 = 56;
    public static final short RES_55 = 55;
    public static final short RES_57 = 57;
    public static final short RES_50 = 50;
    public static final short RES_49 = 49;
    public static final short RES_47 = 47;
    public static final short RES_60 = 60;
    public static final short RES_59 = 59;
    public static final short RES_58 = 58;
    public static final short RES_63 = 63;
    public static final short RES_64 = 64;
    public static final short RES_61 = 61;
    public static final short RES_62 = 62;
    public static final short RES_65 = 65;
    public static final short RES_66 = 66;
    public static final short RES_67 = 67;
    public static final short RES_68 = 68;
    public static final short RES_69 = 69;
    public static final short RES_71 = 71;
    public static final short RES_70 = 70;
    public static final short RES_72 = 72;
    public static final short RES_73 = 73;
    public static final short RES_74 = 74;
    public static final short RES_75 = 75;
    public static final short RES_78 = 78;
    public static final short RES_79 = 79;
    public static final short RES_76 = 76;
    public static final short RES_77 = 77;
    public static final short RES_112 = 112;
    public static final short RES_80 = 80;
    public static final short RES_81 = 81;
    public static final short RES_82 = 82;
    public static final short RES_83 = 83;
    public static final short RES_84 = 84;
    public static final short RES_85 = 85;
    public static final short RES_90 = 90;
    public static final short RES_89 = 89;
    public static final short RES_88 = 88;
    public static final short RES_87 = 87;
    public static final short RES_86 = 86;
    public static final short RES_91 = 91;
    public static final short RES_93 = 93;
    public static final short RES_92 = 92;
    public static final short RES_23 = 23;
    public static final short RES_120 = 120;
    public static final short RES_121 = 121;
    public static final short RES_122 = 122;
    public static final short RES_341_ALT = 341;
    public static final short RES_340_ALT = 340;
    public static final short RES_342 = 342;
    public static final short RES_150 = 150;
    public static final short RES_10 = 10;
    public static final short RES_304 = 304;
    public static final short RES_303 = 303;
    public static final short RES_314 = 314;
    public static final short RES_315 = 315;
    public static final short RES_302 = 302;
    public static final short RES_316 = 316;
    public static final short RES_312 = 312;
    public static final short RES_318 = 318;
    public static final short RES_306 = 306;
    public static final short RES_317 = 317;
    public static final short RES_305 = 305;
    public static final short RES_319 = 319;
    public static final short RES_311 = 311;
    public static final short RES_313 = 313;
    public static final short RES_307 = 307;
    public static final short RES_309 = 309;
    public static final short RES_310 = 310;
    public static final short RES_308 = 308;
    public static final short RES_300 = 300;
    public static final short RES_320 = 320;
    public static final short RES_301 = 301;
    public static final short RES_322 = 322;
    public static final short RES_323 = 323;
    public static final short RES_321 = 321;
    public static final boolean FLAG_2 = true;
    public static final boolean FLAG_3 = true;
    public static final boolean FLAG_4 = true;
    public static final boolean FLAG_5 = true;
    public static final boolean FLAG_6 = true;
    public static final boolean FLAG_7 = false;
    public static final boolean FLAG_8 = true;
    public static final boolean FLAG_9 = true;
    public static final boolean FLAG_10 = true;
    public static final boolean FLAG_11 = true;
    public static final boolean FLAG_12 = true;
    /**
     * The CONFIG constants mix short and int types, which matters where one is passed to a
     * parameter of the narrower type.
     */
    public static final short CONFIG_7 = 7;
    public static final short CONFIG_400 = 400;
    public static final short CONFIG_1 = 1;
    public static final short CONFIG_2 = 2;
    public static final int CONFIG_94 = 94;
    public static final int CONFIG_176 = 176;
    public static final int CONFIG_173 = 173;
    public static final int CONFIG_173_ALT = 173;
    public static final short CONFIG_0 = 0;
    public static final int CONFIG_25 = 25;
    public static final short CONFIG_8 = 8;
    /**
     * The key constants are plain int key codes. Code comparing against them must use the same
     * values the device delivers to its key handlers.
     */
    public static final int KEY_NONE = 0;
    public static final int KEY_FIRE = -5;
    public static final int KEY_DOWN = -2;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_LEFT = -3;
    /**
     * KEY_NUM0 through KEY_NUM9, KEY_STAR and KEY_POUND equal the MIDP Canvas key codes, which are
     * the character codes of '0' to '9', '*' and '#'.
     */
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_POUND = 35;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_STAR = 42;
    public static final int KEY_UP = -1;
    /**
     * BOUND_198_ALT and SIZE_198 repeat BOUND_198's value as independent constants.
     */
    public static final int BOUND_0 = 0;
    public static final int BOUND_198 = 198;
    public static final int BOUND_207 = 207;
    public static final int BOUND_198_ALT = 198;
    /**
     * The INDEX values are not declared in numeric order, and INDEX_23_ALT duplicates INDEX_23.
     */
    public static final short INDEX_4 = 4;
    public static final short INDEX_14 = 14;
    public static final short INDEX_15 = 15;
    public static final short INDEX_16 = 16;
    public static final short INDEX_17 = 17;
    public static final short INDEX_5 = 5;
    public static final short INDEX_6 = 6;
    public static final short INDEX_7 = 7;
    public static final short INDEX_8 = 8;
    public static final short INDEX_9 = 9;
    public static final short INDEX_10 = 10;
    public static final short INDEX_11 = 11;
    public static final short INDEX_12 = 12;
    public static final short INDEX_13 = 13;
    public static final short INDEX_23 = 23;
    public static final short INDEX_24 = 24;
    public static final short INDEX_23_ALT = 23;
    public static final short INDEX_26 = 26;
    public static final short INDEX_3 = 3;
    public static final short INDEX_22 = 22;
    public static final short INDEX_25 = 25;
    public static final short INDEX_1 = 1;
    public static final short INDEX_2 = 2;
    public static final boolean FLAG_13 = true;
    public static final short INDEX_19 = 19;
    public static final short INDEX_18 = 18;
    public static final short INDEX_21 = 21;
    public static final int SIZE_16 = 16;
    public static final int SIZE_198 = 198;
    public static final int SIZE_5 = 5;
    public static final int SIZE_35 = 35;
    public static final boolean FLAG_14 = false;
    /**
     * The STATE values 0 through 23 are all present, out of declaration order, with STATE_3_ALT
     * repeating STATE_3.
     */
    public static final short STATE_4 = 4;
    public static final short STATE_3 = 3;
    public static final short STATE_14 = 14;
    public static final short STATE_15 = 15;
    public static final short STATE_2 = 2;
    public static final short STATE_16 = 16;
    public static final short STATE_12 = 12;
    public static final short STATE_18 = 18;
    public static final short STATE_6 = 6;
    public static final short STATE_17 = 17;
    public static final short STATE_5 = 5;
    public static final short STATE_19 = 19;
    public static final short STATE_11 = 11;
    public static final short STATE_10 = 10;
    public static final short STATE_13 = 13;
    public static final short STATE_7 = 7;
    public static final short STATE_9 = 9;
    public static final short STATE_8 = 8;
    public static final short STATE_0 = 0;
    public static final short STATE_20 = 20;
    public static final short STATE_1 = 1;
    public static final short STATE_22 = 22;
    public static final short STATE_23 = 23;
    public static final short STATE_21 = 21;
    public static final short STATE_3_ALT = 3;
    /**
     * The PARAM values are shorts, so any arithmetic on them is done in int and needs a cast to
     * store back into a short.
     */
    public static final short PARAM_201 = 201;
    public static final short PARAM_200 = 200;
    public static final short PARAM_20 = 20;
    public static final short PARAM_12 = 12;
    public static final short PARAM_0 = 0;
    public static final short PARAM_100 = 100;
    /**
     * The TYPE values cover 1 through 14 with no gaps.
     */
    public static final short TYPE_3 = 3;
    public static final short TYPE_14 = 14;
    public static final short TYPE_5 = 5;
    public static final short TYPE_1 = 1;
    public static final short TYPE_8 = 8;
    public static final short TYPE_4 = 4;
    public static final short TYPE_13 = 13;
    public static final short TYPE_2 = 2;
    public static final short TYPE_9 = 9;
    public static final short TYPE_11 = 11;
    public static final short TYPE_10 = 10;
    public static final short TYPE_6 = 6;
    public static final short TYPE_7 = 7;
    public static final short TYPE_12 = 12;
    public static final short PARAM_203 = 203;
    public static final short PARAM_202 = 202;
    /**
     * TextBox resets its clip to this 208 x 208 area after drawing inside a box.
     */
    public static final int SCREEN_WIDTH = 208;
    public static final int SCREEN_HEIGHT = 208;
    
    
    // Approximates sqrt(a * a + b * b) using only shifts and adds
	public static int approxLength(int a, int b) {
        // Taking absolute values makes the result the same in all four quadrants, for example (-3,
        // 4) and (3, -4) give the same result.
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
       
        int min ;
        int max ;
        
        // When a equals b, the else branch runs and min and max get the same value, so the result
        // does not depend on the tie.
        if (a < b) {
            min = a;
            max = b;
        }
        else {
            min = b;
            max = a;
        }
        
        // The terms reduce to (246 * max + 102 * min) / 256, about 0.96 * max + 0.40 * min,
        // rounded down by the shift. For (3, 4): 984 + 306 = 1290, and 1290 >> 8 = 5. For (10, 0):
        // 2460 >> 8 = 9, just under the true 10. Magnitudes below 8388608 keep max * 256 within
        // int range.
        return (max * 256 + max * 8 - max * 16 - 2 * max + min * 128 - min * 32 +
        		min * 8 - 2 * min) >> 8;
    }
}
