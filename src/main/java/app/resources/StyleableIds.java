/*
 * Groups 26 integer arrays of attribute identifiers, attrSet1 through attrSet26, with constants
 * naming positions inside them. Each constant called attrSetNIndexM holds M and is smaller than
 * the length of attrSetN, so it can index that array directly, though not every position has a
 * constant. There is no code, so nothing runs beyond building the arrays when the class loads.
 */
package app.resources;

/**
 * The int constants are compile-time constants that javac copies into the code using them, so
 * changing one needs its users recompiled; the arrays are read through their fields at run time
 * instead.
 */
public final class StyleableIds {
    /**
     * attrSet4 has six entries, so 5 is its last position, holding 2130903410; positions 0, 2, 3
     * and 4 also have constants and position 1 has none.
     */
    public static final int attrSet4Index5 = 5;
    /**
     * attrSet13 has nine entries and constants for all of positions 0 through 8, so 7 and 8 pick
     * its last two, 2130903291 and 2130903354.
     */
    public static final int attrSet13Index7 = 7;
    /**
     * attrSet21's constants run 0 through 16 without a gap, one for each of its 17 entries.
     */
    public static final int attrSet21Index1 = 1;
    /**
     * attrSet24 has 29 entries; constants exist for position 0 and for 2 through 28, so position
     * 1, holding 16843072, has no name.
     */
    public static final int attrSet24Index20 = 20;
    public static final int attrSet13Index8 = 8;
    public static final int attrSet21Index2 = 2;
    public static final int attrSet24Index21 = 21;
    /**
     * attrSet5's six entries each have a constant, 0 through 5.
     */
    public static final int attrSet5Index0 = 0;
    public static final int attrSet21Index3 = 3;
    public static final int attrSet24Index22 = 22;
    public static final int attrSet5Index1 = 1;
    /**
     * attrSet14 names only its first and last positions, 0 and 3, of four entries.
     */
    public static final int attrSet14Index0 = 0;
    public static final int attrSet21Index4 = 4;
    public static final int attrSet24Index23 = 23;
    public static final int attrSet5Index2 = 2;
    public static final int attrSet14Index3 = 3;
    public static final int attrSet21Index5 = 5;
    public static final int attrSet24Index24 = 24;
    public static final int attrSet5Index3 = 3;
    public static final int attrSet21Index6 = 6;
    public static final int attrSet24Index25 = 25;
    public static final int attrSet5Index4 = 4;
    public static final int attrSet15Index0 = 0;
    public static final int attrSet21Index7 = 7;
    public static final int attrSet24Index26 = 26;
    public static final int attrSet5Index5 = 5;
    public static final int attrSet15Index1 = 1;
    public static final int attrSet21Index8 = 8;
    public static final int attrSet24Index27 = 27;
    public static final int attrSet21Index9 = 9;
    public static final int attrSet24Index28 = 28;
    public static final int attrSet6Index0 = 0;
    public static final int attrSet16Index0 = 0;
    public static final int attrSet21Index10 = 10;
    public static final int attrSet6Index1 = 1;
    public static final int attrSet16Index1 = 1;
    public static final int attrSet21Index11 = 11;
    public static final int attrSet25Index0 = 0;
    public static final int attrSet16Index2 = 2;
    public static final int attrSet21Index12 = 12;
    public static final int attrSet25Index1 = 1;
    public static final int attrSet7Index0 = 0;
    public static final int attrSet16Index3 = 3;
    public static final int attrSet21Index13 = 13;
    public static final int attrSet25Index2 = 2;
    public static final int attrSet7Index1 = 1;
    public static final int attrSet16Index4 = 4;
    public static final int attrSet21Index14 = 14;
    public static final int attrSet7Index2 = 2;
    public static final int attrSet16Index5 = 5;
    public static final int attrSet21Index15 = 15;
    public static final int attrSet26Index0 = 0;
    public static final int attrSet7Index3 = 3;
    public static final int attrSet21Index16 = 16;
    public static final int attrSet26Index1 = 1;
    public static final int attrSet17Index0 = 0;
    public static final int attrSet26Index2 = 2;
    /**
     * attrSet8 has constants only for positions 1 to 3, the entries after 16843033; position 0 has
     * none.
     */
    public static final int attrSet8Index1 = 1;
    public static final int attrSet17Index1 = 1;
    public static final int attrSet22Index0 = 0;
    public static final int attrSet8Index2 = 2;
    public static final int attrSet17Index2 = 2;
    public static final int attrSet22Index1 = 1;
    public static final int attrSet8Index3 = 3;
    public static final int attrSet17Index3 = 3;
    public static final int attrSet22Index2 = 2;
    public static final int attrSet17Index4 = 4;
    public static final int attrSet22Index3 = 3;
    public static final int attrSet9Index0 = 0;
    public static final int attrSet17Index5 = 5;
    public static final int attrSet22Index4 = 4;
    public static final int attrSet9Index1 = 1;
    public static final int attrSet17Index6 = 6;
    public static final int attrSet9Index2 = 2;
    public static final int attrSet17Index7 = 7;
    public static final int attrSet23Index0 = 0;
    public static final int attrSet9Index3 = 3;
    public static final int attrSet17Index8 = 8;
    public static final int attrSet23Index1 = 1;
    public static final int attrSet17Index9 = 9;
    public static final int attrSet23Index2 = 2;
    public static final int attrSet10Index0 = 0;
    public static final int attrSet17Index10 = 10;
    public static final int attrSet23Index3 = 3;
    /**
     * attrSet1 has 29 entries but constants only for positions 0 to 3, 7, 9, 10, 13, 15, 17, 20,
     * 22 and 25 to 28; adding or removing an array entry shifts every later position, so the
     * constants past it would need changing too.
     */
    public static final int attrSet1Index0 = 0;
    public static final int attrSet10Index1 = 1;
    public static final int attrSet17Index11 = 11;
    public static final int attrSet23Index4 = 4;
    public static final int attrSet1Index1 = 1;
    public static final int attrSet10Index2 = 2;
    public static final int attrSet17Index12 = 12;
    public static final int attrSet23Index5 = 5;
    public static final int attrSet1Index2 = 2;
    public static final int attrSet10Index3 = 3;
    public static final int attrSet17Index13 = 13;
    /**
     * attrSet23's constants jump from 5 to 10, leaving positions 6 through 9 unnamed; 10 to 12 are
     * its last three entries.
     */
    public static final int attrSet23Index10 = 10;
    public static final int attrSet1Index3 = 3;
    public static final int attrSet10Index4 = 4;
    public static final int attrSet17Index14 = 14;
    public static final int attrSet23Index11 = 11;
    public static final int attrSet1Index7 = 7;
    public static final int attrSet10Index5 = 5;
    public static final int attrSet17Index15 = 15;
    public static final int attrSet23Index12 = 12;
    public static final int attrSet1Index9 = 9;
    public static final int attrSet10Index6 = 6;
    public static final int attrSet17Index16 = 16;
    public static final int attrSet1Index10 = 10;
    public static final int attrSet17Index17 = 17;
    public static final int attrSet24Index0 = 0;
    public static final int attrSet1Index13 = 13;
    /**
     * Of attrSet11's 11 entries, positions 1 to 6, 8 and 9 are named, while 0, 7 and 10 are not.
     */
    public static final int attrSet11Index1 = 1;
    public static final int attrSet17Index18 = 18;
    public static final int attrSet24Index2 = 2;
    public static final int attrSet1Index15 = 15;
    public static final int attrSet11Index2 = 2;
    public static final int attrSet17Index19 = 19;
    public static final int attrSet24Index3 = 3;
    public static final int attrSet1Index17 = 17;
    public static final int attrSet11Index3 = 3;
    public static final int attrSet17Index20 = 20;
    public static final int attrSet24Index4 = 4;
    public static final int attrSet1Index20 = 20;
    public static final int attrSet11Index4 = 4;
    public static final int attrSet17Index21 = 21;
    public static final int attrSet24Index5 = 5;
    public static final int attrSet1Index22 = 22;
    public static final int attrSet11Index5 = 5;
    public static final int attrSet17Index22 = 22;
    public static final int attrSet24Index6 = 6;
    public static final int attrSet1Index25 = 25;
    public static final int attrSet11Index6 = 6;
    public static final int attrSet24Index7 = 7;
    public static final int attrSet1Index26 = 26;
    public static final int attrSet11Index8 = 8;
    /**
     * attrSet18 names only positions 1, 5, 7 and 8 of its nine entries.
     */
    public static final int attrSet18Index1 = 1;
    public static final int attrSet24Index8 = 8;
    public static final int attrSet1Index27 = 27;
    public static final int attrSet11Index9 = 9;
    public static final int attrSet18Index5 = 5;
    public static final int attrSet24Index9 = 9;
    public static final int attrSet1Index28 = 28;
    public static final int attrSet18Index7 = 7;
    public static final int attrSet24Index10 = 10;
    /**
     * attrSet12 holds a single entry, so 0 is its only valid position; the same holds for attrSet2
     * and attrSet3.
     */
    public static final int attrSet12Index0 = 0;
    public static final int attrSet18Index8 = 8;
    public static final int attrSet24Index11 = 11;
    public static final int attrSet2Index0 = 0;
    public static final int attrSet24Index12 = 12;
    public static final int attrSet13Index0 = 0;
    /**
     * attrSet19 has three entries with constants for 0 and 2; the middle one is unnamed.
     */
    public static final int attrSet19Index0 = 0;
    public static final int attrSet24Index13 = 13;
    public static final int attrSet3Index0 = 0;
    public static final int attrSet13Index1 = 1;
    public static final int attrSet19Index2 = 2;
    public static final int attrSet24Index14 = 14;
    public static final int attrSet13Index2 = 2;
    public static final int attrSet24Index15 = 15;
    public static final int attrSet4Index0 = 0;
    public static final int attrSet13Index3 = 3;
    public static final int attrSet20Index0 = 0;
    public static final int attrSet24Index16 = 16;
    public static final int attrSet4Index2 = 2;
    public static final int attrSet13Index4 = 4;
    public static final int attrSet20Index1 = 1;
    public static final int attrSet24Index17 = 17;
    public static final int attrSet4Index3 = 3;
    public static final int attrSet13Index5 = 5;
    public static final int attrSet24Index18 = 18;
    public static final int attrSet4Index4 = 4;
    public static final int attrSet13Index6 = 6;
    public static final int attrSet21Index0 = 0;
    public static final int attrSet24Index19 = 19;
    /**
     * The same identifier can sit at different positions in different arrays: 2130903323 is
     * position 22 here, 4 in attrSet22 and 16 in attrSet24, each with its own constant, so a
     * constant is valid for its own array only. Every array lists its values in ascending order
     * with no repeats.
     */
    public static final int[] attrSet1 = {2130903095, 2130903096, 2130903097, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903188, 2130903197, 2130903198, 2130903210, 2130903236, 2130903237, 2130903238, 2130903239, 2130903240, 2130903247, 2130903252, 2130903280, 2130903308, 2130903323, 2130903326, 2130903327, 2130903371, 2130903374, 2130903401, 2130903410};
    /**
     * 16842931 is also the first entry of attrSet14, where attrSet14Index0 selects it.
     */
    public static final int[] attrSet2 = {16842931};
    public static final int[] attrSet3 = {16843071};
    /**
     * Five of these six entries also appear in attrSet1, at other positions: 2130903410 is
     * position 5 here but 28 there.
     */
    public static final int[] attrSet4 = {2130903095, 2130903096, 2130903160, 2130903236, 2130903374, 2130903410};
    public static final int[] attrSet5 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16842960 recurs as position 0 of attrSet26, position 1 of attrSet16 and position 2 of
     * attrSet17.
     */
    public static final int[] attrSet6 = {16842960, 16843161};
    public static final int[] attrSet7 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] attrSet8 = {16843033, 2130903364, 2130903399, 2130903400};
    public static final int[] attrSet9 = {16843074, 2130903396, 2130903397, 2130903398};
    /**
     * attrSet10's seven entries all have constants, 0 to 6.
     */
    public static final int[] attrSet10 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] attrSet11 = {16842804, 2130903090, 2130903091, 2130903092, 2130903093, 2130903094, 2130903220, 2130903222, 2130903254, 2130903267, 2130903380};
    public static final int[] attrSet12 = {2130903082};
    public static final int[] attrSet13 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130903198, 2130903200, 2130903291, 2130903354};
    public static final int[] attrSet14 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] attrSet15 = {16843436, 16843437};
    public static final int[] attrSet16 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * attrSet17 has 23 entries, and its constants cover every position from 0 to 22.
     */
    public static final int[] attrSet17 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903084, 2130903176, 2130903241, 2130903242, 2130903310, 2130903353, 2130903417};
    public static final int[] attrSet18 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903325, 2130903368};
    public static final int[] attrSet19 = {16843126, 16843465, 2130903311};
    public static final int[] attrSet20 = {2130903312, 2130903315};
    public static final int[] attrSet21 = {16842970, 16843039, 16843296, 16843364, 2130903159, 2130903175, 2130903193, 2130903235, 2130903243, 2130903259, 2130903328, 2130903329, 2130903339, 2130903340, 2130903369, 2130903375, 2130903435};
    public static final int[] attrSet22 = {16842930, 16843126, 16843131, 16843362, 2130903323};
    public static final int[] attrSet23 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 2130903222, 2130903380};
    /**
     * attrSet24 and attrSet1 are the longest arrays, with 29 entries each, and share values such
     * as 2130903177 through 2130903182, at positions 5 to 10 here and 3 to 8 in attrSet1.
     */
    public static final int[] attrSet24 = {16842927, 16843072, 2130903107, 2130903161, 2130903162, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903280, 2130903281, 2130903290, 2130903306, 2130903307, 2130903323, 2130903371, 2130903372, 2130903373, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903409};
    public static final int[] attrSet25 = {16842964, 2130903098, 2130903099};
    /**
     * attrSet26 has three entries and a constant for each, 0 to 2, as does attrSet25.
     */
    public static final int[] attrSet26 = {16842960, 16842994, 16842995};
}
