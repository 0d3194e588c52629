/*
 * Extends EditText with a cached number string that is kept apart from the displayed text and read
 * or replaced through a getter and setter.
 */
package app.payment.ui;

import android.app.Activity;
import android.widget.EditText;

public final class NumberEditText extends EditText {
    /**
     * Starts empty rather than null, so the getter returns null only after null has been set.
     */
    public String savedNumber = "";

    public NumberEditText(Activity activity) {
        super(activity);
    }

    public String getCacheSavedNumber() {
        return savedNumber;
    }

    public void setCacheSavedNumber(String savedNumber) {
        this.savedNumber = savedNumber;
    }
}
