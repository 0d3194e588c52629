/* Stand-in for AppIntro's slide description (see AppIntro). */
package com.github.paolorotolo.appintro.model;

public class SliderPage {
    private CharSequence title;
    private CharSequence description;
    private String titleTypeface;
    private String descTypeface;
    private int imageDrawable;
    private int bgColor;
    private int titleColor;
    private int descColor;

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public String getTitleString() {
        return title == null ? null : title.toString();
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public String getDescriptionString() {
        return description == null ? null : description.toString();
    }

    /**
     * Unlike AppIntro's SliderPage, this one has no setter for the typefaces or the two text
     * colours, so these getters give null and 0.
     */
    public String getTitleTypeface() {
        return titleTypeface;
    }

    public String getDescTypeface() {
        return descTypeface;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getDescColor() {
        return descColor;
    }
}
