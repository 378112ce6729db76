/*
 * Holds two attribute arrays for TypedArray lookups, along with int constants naming positions in
 * them. A view passes an array to obtainStyledAttributes, and TypedArray.getIndex then returns
 * positions in that array, which callers compare with these constants; DirectionalBarrier does
 * this with styleableAttrs, typeAttr and allowsGoneWidgetAttr. The arrays are filled once by the
 * static initializer when the class loads. The constants are compile-time constants copied into
 * calling classes, so changing one means recompiling its users.
 */
package app.widget;

/**
 * Styled attribute arrays and the indices of their entries.
 */
public final class StyleableIds {

    /**
     * Sixty entries, positions 0 to 59, in ascending order; the index constants below record where
     * each value sits.
     */
    public static final int[] styleableAttrs;
    /**
     * Seventy-two entries, positions 0 to 71, also ascending. The values at styleableAttrs
     * positions 10 to 58 reappear here at 23 to 71, so one value has a different index in each
     * array, and the two constant groups must not be mixed.
     */
    public static final int[] styleableAttrsExtended;


    // indices into styleableAttrs
    public static final int attrIndex0 = 0;
    /**
     * Each constant equals its own position, so attrIndex3 is 3 and selects the fourth entry of
     * styleableAttrs.
     */
    public static final int attrIndex1 = 1;
    public static final int attrIndex2 = 2;
    public static final int attrIndex3 = 3;
    public static final int attrIndex4 = 4;
    /**
     * DirectionalBarrier compares TypedArray.getIndex results with allowsGoneWidgetAttr and
     * typeAttr. They must stay equal to those attributes' positions in styleableAttrs.
     */
    public static final int allowsGoneWidgetAttr = 5;
    /**
     * Example: a layout that sets the attribute at position 6 makes getIndex return 6, which
     * matches typeAttr, so DirectionalBarrier passes a.getInt(6, 0) to setType; inserting a value
     * before position 5 would shift both attributes up one and the checks would match wrong
     * entries.
     */
    public static final int typeAttr = 6;
    /**
     * Position 7 has no named constant, so numbering jumps from typeAttr at 6 to 8.
     */
    public static final int attrIndex8 = 8;
    public static final int attrIndex9 = 9;
    public static final int attrIndex10 = 10;
    public static final int attrIndex11 = 11;
    public static final int attrIndex12 = 12;
    public static final int attrIndex13 = 13;
    public static final int attrIndex14 = 14;
    public static final int attrIndex15 = 15;
    public static final int attrIndex16 = 16;
    public static final int attrIndex17 = 17;
    public static final int attrIndex18 = 18;
    public static final int attrIndex19 = 19;
    public static final int attrIndex20 = 20;
    public static final int attrIndex21 = 21;
    public static final int attrIndex22 = 22;
    public static final int attrIndex23 = 23;
    public static final int attrIndex24 = 24;
    public static final int attrIndex25 = 25;
    public static final int attrIndex26 = 26;
    public static final int attrIndex27 = 27;
    public static final int attrIndex28 = 28;
    public static final int attrIndex29 = 29;
    public static final int attrIndex30 = 30;
    public static final int attrIndex31 = 31;
    public static final int attrIndex32 = 32;
    public static final int attrIndex33 = 33;
    public static final int attrIndex34 = 34;
    public static final int attrIndex35 = 35;
    public static final int attrIndex36 = 36;
    public static final int attrIndex37 = 37;
    public static final int attrIndex38 = 38;
    public static final int attrIndex39 = 39;
    public static final int attrIndex40 = 40;
    public static final int attrIndex41 = 41;
    public static final int attrIndex42 = 42;
    public static final int attrIndex43 = 43;
    public static final int attrIndex44 = 44;
    public static final int attrIndex45 = 45;
    public static final int attrIndex46 = 46;
    public static final int attrIndex47 = 47;
    public static final int attrIndex48 = 48;
    public static final int attrIndex49 = 49;
    public static final int attrIndex50 = 50;
    public static final int attrIndex51 = 51;
    public static final int attrIndex52 = 52;
    public static final int attrIndex53 = 53;
    public static final int attrIndex54 = 54;
    public static final int attrIndex55 = 55;
    public static final int attrIndex56 = 56;
    public static final int attrIndex57 = 57;
    public static final int attrIndex58 = 58;
    /**
     * 59 is the last position in the 60-entry styleableAttrs, so getIndex never returns a higher
     * value for this array.
     */
    public static final int attrIndex59 = 59;

    // indices into styleableAttrsExtended
    public static final int extendedIndex0 = 0;
    /**
     * Same rule: each constant equals its position in styleableAttrsExtended.
     */
    public static final int extendedIndex1 = 1;
    public static final int extendedIndex2 = 2;
    public static final int extendedIndex3 = 3;
    public static final int extendedIndex4 = 4;
    public static final int extendedIndex5 = 5;
    public static final int extendedIndex6 = 6;
    public static final int extendedIndex7 = 7;
    public static final int extendedIndex8 = 8;
    public static final int extendedIndex9 = 9;
    public static final int extendedIndex10 = 10;
    public static final int extendedIndex11 = 11;
    public static final int extendedIndex12 = 12;
    public static final int extendedIndex13 = 13;
    public static final int extendedIndex14 = 14;
    public static final int extendedIndex15 = 15;
    public static final int extendedIndex16 = 16;
    public static final int extendedIndex17 = 17;
    public static final int extendedIndex18 = 18;
    public static final int extendedIndex19 = 19;
    public static final int extendedIndex20 = 20;
    public static final int extendedIndex21 = 21;
    public static final int extendedIndex22 = 22;
    /**
     * Positions 23 and 24 have no constants; 23 is where the values shared with styleableAttrs
     * begin.
     */
    public static final int extendedIndex25 = 25;
    public static final int extendedIndex26 = 26;
    public static final int extendedIndex27 = 27;
    public static final int extendedIndex28 = 28;
    public static final int extendedIndex29 = 29;
    public static final int extendedIndex30 = 30;
    public static final int extendedIndex31 = 31;
    public static final int extendedIndex32 = 32;
    public static final int extendedIndex33 = 33;
    public static final int extendedIndex34 = 34;
    public static final int extendedIndex35 = 35;
    public static final int extendedIndex36 = 36;
    public static final int extendedIndex37 = 37;
    public static final int extendedIndex38 = 38;
    public static final int extendedIndex39 = 39;
    public static final int extendedIndex40 = 40;
    public static final int extendedIndex41 = 41;
    /**
     * Position 42 has no constant either.
     */
    public static final int extendedIndex43 = 43;
    public static final int extendedIndex44 = 44;
    public static final int extendedIndex45 = 45;
    public static final int extendedIndex46 = 46;
    public static final int extendedIndex47 = 47;
    public static final int extendedIndex48 = 48;
    public static final int extendedIndex49 = 49;
    public static final int extendedIndex50 = 50;
    public static final int extendedIndex51 = 51;
    public static final int extendedIndex52 = 52;
    public static final int extendedIndex53 = 53;
    public static final int extendedIndex54 = 54;
    public static final int extendedIndex55 = 55;
    public static final int extendedIndex56 = 56;
    public static final int extendedIndex57 = 57;
    public static final int extendedIndex58 = 58;
    public static final int extendedIndex59 = 59;
    public static final int extendedIndex60 = 60;
    public static final int extendedIndex61 = 61;
    public static final int extendedIndex62 = 62;
    /**
     * Position 63 is also left unnamed.
     */
    public static final int extendedIndex64 = 64;
    public static final int extendedIndex65 = 65;
    public static final int extendedIndex66 = 66;
    public static final int extendedIndex67 = 67;
    public static final int extendedIndex68 = 68;
    public static final int extendedIndex69 = 69;
    public static final int extendedIndex70 = 70;
    /**
     * 71 is the final position of the 72-entry styleableAttrsExtended.
     */
    public static final int extendedIndex71 = 71;


    static {

        // Order matters: moving or inserting an entry changes the positions every attrIndex
        // constant and typeAttr and allowsGoneWidgetAttr refer to.
        styleableAttrs = new int[]{
                16842948, 16843039, 16843040, 16843071, 16843072, 2130903095, 2130903096, 2130903118, 2130903141,
                2130903142, 2130903237, 2130903238, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243,
                2130903244, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251,
                2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259,
                2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903265, 2130903266, 2130903267,
                2130903268, 2130903269, 2130903270, 2130903271, 2130903272, 2130903273, 2130903274, 2130903275,
                2130903276, 2130903277, 2130903279, 2130903280, 2130903281, 2130903282, 2130903283, 2130903284,
                2130903285, 2130903286, 2130903289
        };
        // The same holds here for the extendedIndex constants.
        styleableAttrsExtended = new int[]{
                16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843701, 16843702, 16843770, 16843840, 2130903237, 2130903238, 2130903239, 2130903240, 2130903241,
                2130903242, 2130903243, 2130903244, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249,
                2130903250, 2130903251, 2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903257,
                2130903258, 2130903259, 2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903265,
                2130903266, 2130903267, 2130903268, 2130903269, 2130903270, 2130903271, 2130903272, 2130903273,
                2130903274, 2130903275, 2130903276, 2130903277, 2130903279, 2130903280, 2130903281, 2130903282,
                2130903283, 2130903284, 2130903285, 2130903286
        };

    }

}
