// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.util;

/** View type of an item kind: 1 text row, 2 release header, 0 the "more" row. */
public final class ViewTypes {
    public static int forKind(int kind) {
        return kind == 3 ? 0 : kind;
    }
}
