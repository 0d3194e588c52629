// Stand-in for the Google Drive Android API (shut down): the metadata a filter can test.
package com.google.android.gms.drive.query;

import java.io.Serializable;

public final class SearchableField implements Serializable {
    public static final SearchableField TITLE = new SearchableField("title");
    public static final SearchableField MIME_TYPE = new SearchableField("mimeType");
    final String name;

    private SearchableField(String name) {
        this.name = name;
    }
}
