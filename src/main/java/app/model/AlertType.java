package app.model;

/** Alert and chart kinds; pref_default_chart_values holds one entry per constant, in this order. */
public enum AlertType {
    TEMP,
    HUM,
    BAT
}
