/*
 * Clears this TextInputLayout's error on the first edit after it was set: each EditText child gets
 * one shared watcher as it is added, and that watcher resets the error whenever the text changes.
 */
package com.jalrono.lib.components.view;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A TextInputLayout whose error goes away as soon as the user edits the text, so a message shown
 * by a failed validation stays only until the input is corrected.
 */
public class AutoValidatingTextInputLayout extends TextInputLayout {

    private final TextWatcher errorClearingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Checked first so that keystrokes made while no error is shown do not call setError
            // again.
            if (getError() != null) {
                setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public AutoValidatingTextInputLayout(Context context) {
        super(context);
    }

    public AutoValidatingTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoValidatingTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * ViewGroup sends its other addView overloads through this one, including children inflated
     * from XML, so every EditText child is caught here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            ((EditText) child).addTextChangedListener(errorClearingWatcher);
        }
    }
}
