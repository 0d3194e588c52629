// Stand-in for the rarepebble colour picker (not served here): the picked colour and its observers.
package com.rarepebble.colorpicker;

import java.util.ArrayList;
import java.util.List;

public class ObservableColor {
    private final List<ColorObserver> observers = new ArrayList<>();
    private int color;

    public int getColor() {
        return color;
    }

    void setColor(int color) {
        this.color = color;
        for (ColorObserver observer : observers) {
            observer.updateColor(this);
        }
    }

    void addObserver(ColorObserver observer) {
        observers.add(observer);
    }
}
