/*
 * Passes each colour chosen in the picker, together with the fixed container, to host.applyColor,
 * so the container is updated while the user drags.
 */
package app.bluetooth.ui;

import android.view.ViewGroup;

import com.rarepebble.colorpicker.ColorObserver;
import com.rarepebble.colorpicker.ObservableColor;

import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

public final class ColorChangeListener implements ColorObserver {
    public final WidgetConfigureActivity.ColorPickerListener host;
    public final ViewGroup container;

    public ColorChangeListener(WidgetConfigureActivity.ColorPickerListener host, ViewGroup container) {
        this.host = host;
        this.container = container;
    }

    @Override
    public final void updateColor(ObservableColor observableColor) {
        host.applyColor(container, observableColor.getColor());
    }
}
