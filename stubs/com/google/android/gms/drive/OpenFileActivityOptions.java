// Stand-in for the Google Drive Android API (shut down): what the open-file screen offers.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

public class OpenFileActivityOptions {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
    final String activityTitle;
    final Filter selectionFilter;

    OpenFileActivityOptions(String activityTitle, Filter selectionFilter) {
        this.activityTitle = activityTitle;
        this.selectionFilter = selectionFilter;
    }

    public static class Builder {
        private String activityTitle;
        private Filter selectionFilter;

        public Builder setActivityTitle(String activityTitle) {
            this.activityTitle = activityTitle;
            return this;
        }

        public Builder setSelectionFilter(Filter selectionFilter) {
            this.selectionFilter = selectionFilter;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(activityTitle, selectionFilter);
        }
    }
}
