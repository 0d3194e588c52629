/*
 * Builds and updates a payment-method picker made of three selectable rows: credit card, "paypal",
 * and a catch-all row for any other method. Each row has a radio button whose checked and
 * unchecked images come from app assets. createRadioButton makes such a radio; compactMode decides
 * where it sits, and a StateListDrawable picks its image by checked state. applyMethod marks one
 * row as chosen by giving it a highlighted rounded border and checking its radio, while the other
 * two get a grey border and are unchecked. The three row layouts and three radios must be assigned
 * before applyMethod is called with a non-null method, because it uses all six.
 */
package app.payment.ui;

import account.AccountInfo;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.appcoins.sdk.billing.helpers.translations.u34f0_2;
import ui.LayoutUtils;
import ui.ResourceConfig;

import java.io.IOException;
import java.io.InputStream;

public final class PaymentMethodsView {

    public final Activity activity;
    /**
     * Selects the radio placement branch in createRadioButton; set once by the constructor.
     */
    public final boolean compactMode;
    public RelativeLayout rootLayout;
    public RelativeLayout headerLayout;
    public int gravity;
    public RelativeLayout titleLayout;
    public int bottomMargin;
    public ResourceConfig resourceConfig;
    public TextView titleText;
    public TextView descriptionText;
    public int textSizeSp;

    public TextView priceText;
    public TextView subtitleText;
    public RelativeLayout footerLayout;
    public Button continueButton;
    public Button cancelButton;
    public RelativeLayout paypalLayout;
    public TextView errorText;

    public RelativeLayout creditCardLayout;
    public RelativeLayout otherLayout;
    public RadioButton creditCardRadio;
    public RadioButton paypalRadio;
    public RadioButton otherRadio;
    public LinearLayout buttonContainer;

    /**
     * Spliced between the button folder and the image file name in createRadioButton, so it needs
     * a trailing "/" to name a subfolder.
     */
    public String densityFolder;
    public int paddingPx;
    public int radioSpacing;
    public int marginDp;
    public int strokeWidthDp;
    public int checkedRadioId;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int cornerRadiusDp;
    public int selectedIndex;
    public int methodCount;
    public int iconSize;
    /**
     * Built lazily on the first non-null applyMethod call and reused afterwards, so later
     * selections share these two drawable instances.
     */
    public GradientDrawable selectedBackground;
    public GradientDrawable unselectedBackground;
    public u34f0_2 translations;

    public PaymentMethodsView(Activity activity, boolean compactMode, AccountInfo accountInfo) {
        this.activity = activity;
        this.compactMode = compactMode;
    }

    // Loads a drawable from the app's assets; a missing asset leaves the stream null.
    public final Drawable loadDrawable(String name) {
        InputStream inputStream = null;
        try {
            inputStream = activity.getResources().getAssets().open(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable drawable = Drawable.createFromStream(inputStream, null);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    public final RadioButton createRadioButton(int id) {
        RadioButton radio = new RadioButton(activity);
        // The id lets sibling views in a RelativeLayout position themselves relative to this
        // radio.
        radio.setId(id);
        RelativeLayout.LayoutParams radioParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Each branch picks both margins, and they are applied once below. Compact mode gives
        // right 20 and bottom 0; otherwise right 0 and bottom 6. The values are passed unchanged
        // to LayoutUtils.setMargins.
        int radioRightMargin;
        int radioBottomMargin;
        // Compact mode pins the radio to the right edge, otherwise it sits at the bottom centre.
        if (compactMode) {
            LayoutUtils.addRule(radioParams, RelativeLayout.ALIGN_PARENT_RIGHT);
            radioParams.addRule(RelativeLayout.CENTER_VERTICAL);
            radioRightMargin = 20;
            radioBottomMargin = 0;
        } else {
            radioParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            radioParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            radioBottomMargin = 6;
            radioRightMargin = 0;
        }
        LayoutUtils.setMargins(radioParams, 0, 0, radioRightMargin, radioBottomMargin);


        StateListDrawable states = new StateListDrawable();
        // The checked and unchecked images come from parallel "checked" and "unchecked" folders,
        // with the density folder inserted before the file name.
        Drawable checkedDrawable = loadDrawable("appcoins-wallet/resources/buttons/checked/" + densityFolder + "ic_radio_checked.png");
        Drawable unCheckedDrawable = loadDrawable("appcoins-wallet/resources/buttons/unchecked/" + densityFolder + "ic_radio_unchecked.png");
        // A StateListDrawable uses the first entry whose states match. The negated attribute in
        // the second entry matches an unchecked button, so the two entries cover both states.
        states.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        states.addState(new int[]{-android.R.attr.state_checked}, unCheckedDrawable);
        radio.setButtonDrawable(states);
        radio.setLayoutParams(radioParams);
        return radio;
    }

    /**
     * Accepts "credit_card" or "paypal"; any other non-null string selects the third row, and null
     * leaves every view unchanged.
     */
    public final void applyMethod(String method) {
        if (method != null) {
            if (selectedBackground == null) {
                selectedBackground = new GradientDrawable();
                selectedBackground.setShape(GradientDrawable.RECTANGLE);
                selectedBackground.setColor(Color.WHITE);
                // The selected look is a white fill with a 1dp stroke in a fixed accent colour and
                // 6dp corners. The unselected one below differs only in its grey stroke colour.
                selectedBackground.setStroke(LayoutUtils.dpToPx(1), Color.parseColor("#fe6e76"));
                selectedBackground.setCornerRadius(LayoutUtils.dpToPx(6));
            }
            GradientDrawable selected = selectedBackground;
            if (unselectedBackground == null) {
                unselectedBackground = new GradientDrawable();
                unselectedBackground.setColor(Color.WHITE);
                unselectedBackground.setShape(GradientDrawable.RECTANGLE);
                unselectedBackground.setStroke(LayoutUtils.dpToPx(1), Color.parseColor("#e3e3e3"));
                unselectedBackground.setCornerRadius(LayoutUtils.dpToPx(6));
            }
            GradientDrawable unselected = unselectedBackground;
            // Every branch sets all three backgrounds and all three checked states, so after the
            // call exactly one row is highlighted and checked, whatever the prior state. For
            // example, applyMethod("paypal") after applyMethod("credit_card") moves the highlight
            // and the check to the paypal row and clears the credit card row.
            if (method.equals("credit_card")) {
                creditCardLayout.setBackground(selected);
                paypalLayout.setBackground(unselected);
                otherLayout.setBackground(unselected);
                creditCardRadio.setChecked(true);
                paypalRadio.setChecked(false);
                otherRadio.setChecked(false);
            } else if (method.equals("paypal")) {
                paypalLayout.setBackground(selected);
                creditCardLayout.setBackground(unselected);
                otherLayout.setBackground(unselected);
                creditCardRadio.setChecked(false);
                paypalRadio.setChecked(true);
                otherRadio.setChecked(false);
            } else {
                otherLayout.setBackground(selected);
                creditCardLayout.setBackground(unselected);
                paypalLayout.setBackground(unselected);
                creditCardRadio.setChecked(false);
                paypalRadio.setChecked(false);
                otherRadio.setChecked(true);
            }
        }
    }
}
