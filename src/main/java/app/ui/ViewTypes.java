package app.ui;

/**
 * Switch map of the chart's grouping (groupType 1 raw, 2 hour, 3 day, 4 week, 5 month, 6 year) onto
 * the cases of HistoryChartFragment.aggregateReadings: 2 day, 3 week, 4 month, 5 year, any other
 * value an hourly bucket.
 */
public final class ViewTypes {
    public static int mapGroupType(int groupType) {
        return groupType - 1;
    }

    /** The text builder that the ok/nok summary of the history sync goes on with. */
    public static StringBuilder join(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
