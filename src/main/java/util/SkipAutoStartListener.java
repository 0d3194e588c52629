/*
 * Saves the "do not show again" checkbox state under skipAutoStartAppCheck each time it changes.
 */
package util;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/** "Do not show again" of the autostart dialog. */
public final class SkipAutoStartListener implements CompoundButton.OnCheckedChangeListener {
    public final SharedPreferences.Editor editor;

    /**
     * The editor is held for the listener's whole life and reused on every toggle.
     */
    public SkipAutoStartListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking stores false rather than removing the key. apply writes in the background and
        // also commits any other pending edits on this same editor.
        editor.putBoolean("skipAutoStartAppCheck", isChecked).apply();
    }
}
