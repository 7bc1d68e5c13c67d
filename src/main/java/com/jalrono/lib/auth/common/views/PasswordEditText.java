/*
 * A password input made by inflating a layout into this RelativeLayout: an EditText, a show/hide
 * view, a character-limit text view and an AutoValidatingTextInputLayout. Every constructor ends
 * in init(), which inflates the layout and looks up the child views. The two constructors that
 * take attributes read the hint first, so init() can apply it. The show/hide listener switches the
 * field between hidden and visible password input and tints the icon with the theme accent while
 * the password is visible. Subclasses can replace the layout, the layout params and the click
 * listener through the protected getters. The layout must still provide the ids init() looks up,
 * because the show/hide view is used right away.
 */
package com.jalrono.lib.auth.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.lib.auth.R;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.StringUtils;

public class PasswordEditText extends RelativeLayout {

    private AutoValidatingTextInputLayout inputLayout;

    protected EditText editText;
    protected View showHidePassword;
    private TextView passwordLimitTextView;
    /**
     * Read from the password_view styleable, and still null with the one-argument constructor.
     */
    private String hint;

    public View getShowHidePassword() {
        return showHidePassword;
    }

    public PasswordEditText(Context context) {
        super(context);
        init();
    }


    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.password_view,
                0, 0);
        hint = typedArray.getString(R.styleable.password_view_hint);
        // The styled array is recycled as soon as the hint has been read.
        typedArray.recycle();

        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The defStyle passed to super is not used for this lookup; the hint is read with 0 for
        // both default style arguments.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.password_view,
                0, 0);
        hint = typedArray.getString(R.styleable.password_view_hint);
        typedArray.recycle();

        init();

    }

    private void init() {

        // Params are set before inflating: full width and wrapping height, unless a subclass
        // overrides getParams().
        setLayoutParams(getParams());
        // With this as the root, the inflated views become children of this layout, and the
        // returned view is this layout, so the lookups search those children.
        View view = inflate(getContext(), getLayout(), this);
        editText = (EditText) view.findViewById(R.id.ed_password);
        showHidePassword = (View) view.findViewById(R.id.show_hide);
        passwordLimitTextView = (TextView) view.findViewById(R.id.tv_minimum_characters_limit);
        inputLayout = (AutoValidatingTextInputLayout) view.findViewById(R.id.input_layout_password);

        // An empty or null hint leaves the layout's own hint in place.
        if (StringUtils.isNotEmpty(hint)) {
            inputLayout.setHint(hint);
        }

        showHidePassword.setOnClickListener(getShowPasswordClickListener());

    }

    /**
     * Toggles only between two exact input types: text class with password variation becomes
     * visible-password, and visible-password goes back. Any other input type, for example one with
     * extra flags, matches neither branch, so the click does nothing.
     */
    protected OnClickListener getShowPasswordClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) showHidePassword).setColorFilter(getAccentColor());
                    // The cursor is placed at the end of the text after the input type changes.
                    editText.setSelection(editText.length());
                } else if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((ImageView) showHidePassword).clearColorFilter();
                    editText.setSelection(editText.length());
                }
            }
        };

    }

    /**
     * @return Accent color defined by app
     */
    protected int getAccentColor() {
        TypedValue typedValue = new TypedValue();
        // Resolves colorAccent through the edit text's context; if the attribute is missing, the
        // default argument gives 0.
        TypedArray typedArray = getEditText().getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getPasswordLimitTextview() {
        return passwordLimitTextView;
    }

    /**
     * Trims both ends, so a password of only spaces comes back empty. Returns null only before
     * init() has set the field.
     */
    public String getText() {
        if (editText != null) {
            return editText.getText().toString().trim();
        }
        return null;
    }

    public AutoValidatingTextInputLayout getInputLayout() {
        return inputLayout;
    }


    protected RelativeLayout.LayoutParams getParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected int getLayout() {
        return R.layout.auth_password_view;
    }


}
