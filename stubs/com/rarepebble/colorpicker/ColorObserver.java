// Stand-in for the rarepebble colour picker (not served here): told of each colour change.
package com.rarepebble.colorpicker;

public interface ColorObserver {
    void updateColor(ObservableColor observableColor);
}
