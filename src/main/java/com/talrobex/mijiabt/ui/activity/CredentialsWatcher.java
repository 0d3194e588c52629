/*
 * Re-checks two text fields after each edit and sets one button's enabled state from their
 * lengths. The other two watcher callbacks do nothing.
 */
package com.talrobex.mijiabt.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Enables the button only when the first field has at least 2 characters and the second at least
 * 5, e.g. "ab" and "12345".
 */
public final class CredentialsWatcher
	implements TextWatcher
{
    public final Button button;
    public final EditText firstField;
    public final EditText secondField;

    @Override
    public final void afterTextChanged(Editable editable)
    {
        boolean flag;
        // The comparisons are strict, so lengths 2 and 5 are the minimums: "a" with "12345" stays
        // disabled, and "ab" with "1234" does too. The second field is measured through
        // EditText.length().
        if(firstField.getText().length() > 1 && secondField.length() > 4)
            flag = true;
        else
            flag = false;
        button.setEnabled(flag);
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public CredentialsWatcher(Button button, EditText edittext, EditText edittext1)
    {
        this.button = button;
        firstField = edittext;
        secondField = edittext1;
    }
}
