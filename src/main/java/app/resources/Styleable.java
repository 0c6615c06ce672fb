/*
 * Static holders of small integer constants and of arrays of resource attribute identifiers. None
 * of the fields is final, so any code can reassign them or overwrite array elements.
 */
package app.resources;

public abstract class Styleable {

    /**
     * The fields unset through ten hold the values 0 through 10 in order.
     */
    public static int unset = 0;

    public static int one = 1;

    public static int two = 2;

    public static int three = 3;

    public static int four = 4;

    public static int five = 5;

    public static int six = 6;

    public static int seven = 7;

    public static int eight = 8;

    public static int nine = 9;

    public static int ten = 10;

    /**
     * The arrays range from two to twelve entries and can overlap: 16843173 appears in both
     * colorAttrs and shadowAttrs.
     */
    public static int[] colorAttrs = {16843173,16843551,16844359,2130968621,2130968766};

    public static int[] paddingAttrs = {2130968765,2130968880};

    public static int[] textAttrs = {16842931,2130968770,2130968771,2130968772,2130968773,2130968774,2130968775};

    public static int[] sizeAttrs = {2130968734,2130968735,2130968736,2130968737,2130968738,2130968739,2130968740,2130968741};

    public static int[] marginAttrs = {16844082,16844083,16844095,16844143,16844144,2130968732,2130968742,2130968743,2130968744,2130968941};

    public static int[] borderAttrs = {16843165,16843166,16843169,16843170,16843171,16843172,16843265,16843275,16844048,16844049,16844050,16844051};

    public static int[] shadowAttrs = {16843173,16844052};

    public static int[] layoutAttrs = {16842948,16842993,2130968723,2130968724,2130968725,2130968726,2130968727,2130968769,2130968844,2130968865,2130968878};
}
