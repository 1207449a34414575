/*
 * Holds program-wide settings and lookup tables as static members, so every reader shares one
 * copy: four mutable boolean flags, four mutable dialog dimensions, and final int and byte tables.
 * Final on an array fixes only the reference, so its elements can still be overwritten, and any
 * write is seen by every user.
 */
package unnamed;

public final class Theme {

    public static boolean musicEnabled = true;
    public static boolean debugMode = false;
    public static boolean fogEnabled = true;
    public static boolean showHints = true;


    public static final int[] gradientColors = {13627389,
                                                16683665,
                                                7929855,
                                                16567668};

    /**
     * These four floats are start values only; being public and non-final, any code can change
     * them at run time.
     */
    public static float dialogWidth = 200.0F;

    public static float dialogHeight = 215.0F;

    public static float dialogMarginX = 180.0F;

    public static float dialogMarginY = 120.0F;

    /**
     * 64 int entries with valid indices 0 to 63; -1 appears at indices 9, 52, 53, 60 and 61.
     */
    public static final int[] colorPalette = {-463870, -4731421, -9999255,
                                   -9933716, -7574458, -7705787,
                                   -10716527, -9211545, -11894091, -1,
                                   -10394011, -10459547, -7640252,
                                   -8166077, -8228520, -9801874,
                                   -10262426, -10328731, -10726084,
                                   -9281471, -11117988, -11118247,
                                   -5919052, -6713473, -8821428,
                                   -10264228, -8362173, -9609663,
                                   -11578798, -11315627, -7046050,
                                   -6383991, -10589665, -9278927,
                                   -10852245, -10721949, -9541542,
                                   -13159383, -10790830, -9937329,
                                   -8360900, -9541075, -7500419,
                                   -10656413, -9935795, -10131621,
                                   -8164790, -9411502, -11506155,
                                   -11836649, -7183085, -10860741, -1, -1,
                                   -11184836, -11383241, -11308521,
                                   -11375847, -12041406, -9349582, -1, -1,
                                   -10856383, -10922436};

    /**
     * Each of the sixteen tables is a reordering of one aligned group of four values (0-3, 4-7,
     * 8-11 or 12-15), so v >> 2 is the same for all four entries of a table, for example 2 for
     * spriteMapL. Several tables hold equal contents, such as spriteMapA, spriteMapH and
     * spriteMapM, but each is its own array, so writing into one leaves the others unchanged.
     */
    public static final byte[] spriteMapA = new byte[]{8, 9, 10, 11};
    public static final byte[] spriteMapB = new byte[]{1, 0, 2, 3};
    public static final byte[] spriteMapC = new byte[]{4, 5, 6, 7};
    public static final byte[] spriteMapD = new byte[]{12, 13, 14, 15};
    public static final byte[] spriteMapE = new byte[]{13, 14, 15, 12};
    public static final byte[] spriteMapF = new byte[]{1, 0, 2, 3};
    public static final byte[] spriteMapG = new byte[]{5, 6, 4, 7};
    public static final byte[] spriteMapH = new byte[]{8, 9, 10, 11};
    public static final byte[] spriteMapI = new byte[]{12, 13, 15, 14};
    public static final byte[] spriteMapJ = new byte[]{0, 1, 2, 3};
    public static final byte[] spriteMapK = new byte[]{6, 7, 5, 4};
    public static final byte[] spriteMapL = new byte[]{8, 11, 9, 10};
    public static final byte[] spriteMapM = new byte[]{8, 9, 10, 11};
    public static final byte[] spriteMapN = new byte[]{0, 1, 2, 3};
    public static final byte[] spriteMapO = new byte[]{15, 14, 13, 12};
    public static final byte[] spriteMapP = new byte[]{4, 5, 6, 7};
    /**
     * 91 entries: index 0 holds -1 and every other entry lies from 1 to 43. Used as an array
     * index, that -1 would throw ArrayIndexOutOfBoundsException.
     */
    public static final byte[] tileIndexTable = new byte[]{-1, 30, 30, 30,
                                                           30, 36, 42, 30, 36,
                                                           36, 36, 36, 29, 29,
                                                           29, 36, 31, 31, 37,
                                                           37, 31, 32, 43, 31,
                                                           43, 32, 37, 38, 37,
                                                           38, 37, 39, 39, 40,
                                                           33, 39, 35, 41, 34,
                                                           41, 35, 41, 34, 33,
                                                           40, 33, 3, 18, 5,
                                                           5, 18, 18, 3, 5, 5,
                                                           5, 2, 2, 1, 1, 2, 9,
                                                           10, 11, 11, 11, 11,
                                                           11, 11, 11, 11, 8,
                                                           8, 7, 7, 8, 15, 15,
                                                           12, 13, 12, 13, 13,
                                                           14, 15, 13, 14, 15,
                                                           12, 14, 12};

}
