/*
 * Builds Android view pieces for a payment screen in code instead of XML. It holds the hosting
 * Activity plus public fields for views, sizes and text, and offers two helpers: one loads image
 * assets and one creates a tinted progress spinner centred in its parent. The constructor sets
 * only the Activity. Both helpers use that Activity as the Context for new views and as the source
 * of the asset manager.
 */
package app.payment.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.appcoins.sdk.billing.helpers.translations.u34f0_2;
import ui.ResourceConfig;

import java.io.IOException;
import java.io.InputStream;

public final class LayoutFactory {

    /**
     * Context for every view made here and the source of asset streams; it is final, so it is
     * fixed by the constructor.
     */
    public final Activity activity;


    public RelativeLayout rootLayout;

    public LinearLayout formContainer;

    public TextView titleText;
    public TextView subtitleText;
    public TextView errorText;
    public TextView hintText;
    public TextView warningText;
    public RelativeLayout formLayout;
    public int backgroundTint;

    public LinearLayout errorContainer;
    public LinearLayout inputLayout;

    public Button confirmButton;


    public Button cancelButton;

    public RelativeLayout progressLayout;

    public EditText codeInput;
    public EditText textInput;
    public NumberEditText numberInput;

    public ResourceConfig resourceConfig;

    public u34f0_2 translations;
    public FormSection formSection;
    public int layoutHeight;
    public int layoutWidth;
    public int paddingPx;
    public int marginPx;
    public int textSize;
    public int buttonHeight;
    public int buttonWidth;
    public int cornerRadius;
    public int strokeWidth;
    public int iconSize;
    public String inputText;

    public LayoutFactory(Activity activity, boolean compactMode) {
        this.activity = activity;
    }

    // Loads a drawable from the app's assets; a missing asset leaves the stream null.
    public final Drawable loadDrawable(String name) {
        // Declared outside the try so the decode step and the close below can still reach it when
        // opening the asset fails.
        InputStream inputStream = null;
        try {
            inputStream = activity.getResources().getAssets().open(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable drawable = Drawable.createFromStream(inputStream, null);
        // Closing after decoding releases the asset handle; a failure to close is only printed,
        // and the decoded drawable is still returned.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    public final ProgressBar createProgressBar() {
        ProgressBar progressBar = new ProgressBar(activity);
        // The spinner's indeterminate drawable is tinted with a fixed colour in MULTIPLY mode,
        // which scales each pixel of the drawable by that colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#fd786b"),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT only takes effect when the bar is added to a RelativeLayout, because
        // these are RelativeLayout params.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        return progressBar;
    }
}
