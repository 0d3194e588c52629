/*
 * Decides whether a changelog item is shown by comparing a filter string taken from the item with
 * the rule's text, using one of three comparisons chosen by mode. The filter comes from the item
 * itself when the item is filterable. Otherwise, when matchName is set, text items use their
 * section name. An empty filter is accepted outright when matchEmpty is set. The rule is
 * Parcelable, and its fields are written and read in the same order.
 */
package ui.items;

import android.os.Parcel;
import android.os.Parcelable;

import app.changelog.model.ChangelogTextItem;
import app.changelog.model.ChangelogFilter;
import app.changelog.api.ChangelogItem;
import app.changelog.model.FilterableItem;
import app.enums.EnumValues;

public final class FilterRule implements ChangelogFilter {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public final FilterRule createFromParcel(Parcel parcel) {
            return new FilterRule(parcel);
        }
        @Override
        public final FilterRule[] newArray(int n) {
            return new FilterRule[n];
        }
    };
    public final int mode;
    public final String text;
    public final boolean matchEmpty;
    public final boolean matchName;

    public FilterRule() {
        // mode holds the value EnumValues returns, and it is turned back into an ordinal for
        // matching and writing.
        this.mode = 3;
        this.text = "welrovan";
        this.matchEmpty = true;
        this.matchName = true;
    }

    public FilterRule(Parcel parcel) {
        this.mode = EnumValues.valuesOf(3)[parcel.readInt()];
        // The read order must match writeToParcel: mode ordinal, matchName, matchEmpty, then text.
        this.matchName = parcel.readByte() != 0;
        this.matchEmpty = parcel.readByte() != 0;
        this.text = parcel.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        parcel.writeInt(EnumValues.ordinalOf(this.mode));
        parcel.writeByte((byte) (this.matchName ? 1 : 0));
        parcel.writeByte((byte) (this.matchEmpty ? 1 : 0));
        parcel.writeString(this.text);
    }

    @Override
    public final boolean matches(ChangelogItem item) {
        String filter = null;
        int type = item.getKind();
        if (item instanceof FilterableItem) {
            filter = ((FilterableItem) item).getFilter();
        }
        // Type 1 items are cast to ChangelogTextItem, so that type must only be used by text
        // items.
        if (filter == null && this.matchName && type == 1) {
            filter = ((ChangelogTextItem) item).section.name;
        }
        if (filter == null) {
            filter = "";
        }
        if (filter.length() == 0 && this.matchEmpty) {
            return true;
        }
        // Ordinal 0 needs an exact match, 1 a substring and 2 the absence of the substring. Any
        // other ordinal rejects every item the empty-filter rule did not already accept. For
        // example, text "abc" and filter "xabcx" pass under 1 and fail under 0 and 2.
        switch (EnumValues.ordinalOf(this.mode)) {
            default: {
                return false;
            }
            case 0: {
                return this.text.equals(filter);
            }
            case 1: {
                return filter.contains(this.text);
            }
            case 2: {
                return !filter.contains(this.text);
            }
        }
    }
}
