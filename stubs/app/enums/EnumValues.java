// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.enums;

/**
 * Enums of the changelog pieces kept as ints (value = ordinal + 1): enum 2 is the version format
 * (2 values), enum 3 the filter mode (equals, contains, not contains).
 */
public final class EnumValues {
    public static int[] valuesOf(int enumId) {
        return enumId == 2 ? new int[]{1, 2} : new int[]{1, 2, 3};
    }

    public static int ordinalOf(int value) {
        return value - 1;
    }
}
