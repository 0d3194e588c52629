package app.bluetooth.ui;

import android.graphics.Color;
import android.view.ViewGroup;

import colorpicker.HsvColor;
import colorpicker.OnColorChangedListener;

import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

public final class ColorChangeListener implements OnColorChangedListener {
    public final WidgetConfigureActivity.ColorPickerListener host;
    public final ViewGroup container;

    public ColorChangeListener(WidgetConfigureActivity.ColorPickerListener host, ViewGroup container) {
        this.host = host;
        this.container = container;
    }

    @Override
    public final void onColorSelected(HsvColor hsvColor) {
        // HSVToColor takes an alpha from 0 to 255 and a float[3] of hue (0–360), saturation and
        // value (each 0–1). It returns a packed ARGB int.
        final int color = Color.HSVToColor(hsvColor.alpha, hsvColor.hsv);
        host.applyColor(container, color);
    }
}
