package com.truecaller.android.sdk;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Truecaller SDK's TrueButton: a plain view that is always usable and asks its
 * TrueClient for the profile when clicked.
 */
public class TrueButton extends View {
    private TrueClient trueClient;

    public TrueButton(Context context) {
        super(context);
    }

    public void setTrueClient(TrueClient trueClient) {
        this.trueClient = trueClient;
    }

    public boolean isUsable() {
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (trueClient != null) {
            trueClient.requestProfile();
        }
        return true;
    }
}
