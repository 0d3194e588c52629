// Stand-in for the rarepebble colour picker (not served here): a swatch of the colour above an
// alpha, a red, a green and a blue slider; each change goes to the observers.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerView extends LinearLayout {
    private final ObservableColor observableColor = new ObservableColor();
    private final SeekBar[] bars = new SeekBar[4];
    private final View swatch;
    private boolean setting;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density)));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!setting) {
                    // The rarepebble picker chooses hue and saturation on a wheel and value on a
                    // slider, while here only these four channel sliders set the colour.
                    show(Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(listener);
            addView(bars[i]);
        }
        setColor(Color.WHITE);
    }

    public void setColor(int color) {
        setting = true;
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        setting = false;
        show(color);
    }

    public int getColor() {
        return observableColor.getColor();
    }

    public void addColorObserver(ColorObserver observer) {
        observableColor.addObserver(observer);
    }

    private void show(int color) {
        swatch.setBackgroundColor(color);
        observableColor.setColor(color);
    }
}
