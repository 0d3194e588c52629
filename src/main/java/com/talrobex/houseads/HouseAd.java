/*
 * Serializable value holder for one house ad, filled by AdUtils.parseAd from the JSON keys
 * package, appName, shortDesc, longDesc, icon, url, firstTimeBorder and countdownMillis. Reads go
 * through instance getters, while writes go through static setters that take the target ad as
 * their first argument, so a caller writes HouseAd.setUrl(ad, url) rather than ad.setUrl(url).
 */
package com.talrobex.houseads;

import java.io.Serializable;

public final class HouseAd implements Serializable {

    private String url;
    private String appName;
    private String packageName;
    private String appIcon;
    private String appShortDescription;
    private String appLongDescription;
    private boolean firstTimeBorder;
    /**
     * Set to 0 by resetBlinkTime; nothing in this class sets it to any other value.
     */
    private long blinkTime;
    /**
     * Milliseconds, read from the JSON as an int and widened.
     */
    private long countdownMillis;

    public final String getUrl() {
        return this.url;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getAppIcon() {
        return this.appIcon;
    }

    public final long getBlinkTime() {
        return this.blinkTime;
    }

    public final boolean isFirstTimeBorder() {
        return this.firstTimeBorder;
    }

    public final String getAppShortDescription() {
        return this.appShortDescription;
    }

    public final String getAppName() {
        return this.appName;
    }

    public static void setAppName(HouseAd $this, String appName) {
        $this.appName = appName;
    }

    public static void setUrl(HouseAd $this, String url) {
        $this.url = url;
    }

    public static void setCountdownMillis(HouseAd $this, long countdownMillis) {
        $this.countdownMillis = countdownMillis;
    }

    public static void setPackageName(HouseAd $this, String packageName) {
        $this.packageName = packageName;
    }

    public static void setAppIcon(HouseAd $this, String appIcon) {
        $this.appIcon = appIcon;
    }

    public static void setFirstTimeBorder(HouseAd $this, boolean firstTimeBorder) {
        $this.firstTimeBorder = firstTimeBorder;
    }

    public static void setAppShortDescription(HouseAd $this, String appShortDescription) {
        $this.appShortDescription = appShortDescription;
    }

    /**
     * Unlike the other setters this takes no value and always stores 0.
     */
    public static void resetBlinkTime(HouseAd $this) {
        $this.blinkTime = 0L;
    }

    public static void setAppLongDescription(HouseAd $this, String appLongDescription) {
        $this.appLongDescription = appLongDescription;
    }
}
