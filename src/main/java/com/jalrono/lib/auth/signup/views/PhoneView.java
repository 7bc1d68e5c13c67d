/*
 * A compound phone-number input, inflated into this LinearLayout from a layout: a country prefix
 * field, a number field, and an auto-validating input layout around the number. Every constructor
 * ends in initView, which applies getParams, inflates getLayout and then looks up the three
 * children that the getters hand out. setCountryView writes "+" and the dial code into the prefix
 * field and loads the country's flag from the server into that field's left drawable.
 */
package com.jalrono.lib.auth.signup.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.signup.model.Country;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PhoneView extends LinearLayout
{

    private EditText prefixEditText;
    private EditText phoneNumberEditText;
    private AutoValidatingTextInputLayout textInputPhoneNumber;
    /**
     * Picasso keeps only a weak reference to its Target, so this field holds the current one until
     * the bitmap arrives. Each setCountryView call replaces it.
     */
    private Target flagTarget;

    public PhoneView(Context context)
    {
        super(context);
        initView();
    }

    public PhoneView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.password_view, 0, 0).recycle();
        initView();
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.password_view, 0, 0).recycle();
        initView();
    }

    /**
     * Runs from every constructor, so subclass overrides of getParams and getLayout are called
     * before the subclass's own fields are assigned. inflate attaches the layout to this view and
     * returns this, so the lookups search the inflated children.
     */
    private void initView()
    {
        setLayoutParams(getParams());
        View view = inflate(getContext(), getLayout(), this);
        prefixEditText = (EditText) view.findViewById(R.id.ed_prefix);
        phoneNumberEditText = (EditText) view.findViewById(R.id.ed_phone_number);
        textInputPhoneNumber = (AutoValidatingTextInputLayout) view.findViewById(R.id.text_input_phone_number);
    }

    public EditText getPreEditText()
    {
        return prefixEditText;
    }

    public EditText getPhoneEditText()
    {
        return phoneNumberEditText;
    }

    public TextInputLayout getTextInputPhoneNumber()
    {
        return textInputPhoneNumber;
    }

    public void setCountryView(Country country)
    {
        // For the country code "in" this gives the base URL followed by
        // "/img/flags/country_in.png".
        String imageUrl = NetworkUtils.getBaseUrl() + "/img/flags/country_" + country.getCountryCode() + ".png";
        Picasso.with(getContext()).load(imageUrl).into(flagTarget = new Target()
        {
            @Override
            public void onBitmapFailed(Drawable drawable)
            {

            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
            {
                if (getContext() != null)
                {
                    Drawable flag = new BitmapDrawable(getContext().getResources(), bitmap);
                    // The flag goes at the start of the prefix field and the down-arrow at its
                    // end. On a failed load the field keeps whatever drawables it had.
                    prefixEditText.setCompoundDrawablesWithIntrinsicBounds(flag, null,getContext().getResources().getDrawable(R.drawable.auth_ic_down_arrow), null);
                }
            }
            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}

        });
        // The prefix text is set at once, before the flag arrives. Dial code 91 gives "+91".
        prefixEditText.setText("+" + country.getIsdCode());
        return;
    }

    /**
     * Full width and content height, so the view spans its parent's width.
     */
    protected RelativeLayout.LayoutParams getParams()
    {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    protected int getLayout()
    {
        return R.layout.auth_fragment_view;
    }
}
