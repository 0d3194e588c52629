// Stand-in for the Google Drive Android API (shut down): filters over a file's metadata.
package com.google.android.gms.drive.query;

public final class Filters {
    public static Filter eq(SearchableField field, String value) {
        return metadata -> value.equals(metadata.get(field.name));
    }

    public static Filter and(Filter filter, Filter... others) {
        return metadata -> {
            if (!filter.matches(metadata)) return false;
            for (Filter other : others) {
                if (!other.matches(metadata)) return false;
            }
            return true;
        };
    }
}
