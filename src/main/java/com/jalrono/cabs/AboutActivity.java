/*
 * Shows the about screen with an overlaid toolbar and an up button, and passes taps on the about
 * text to an EnvironmentPickerListener.
 */
package com.jalrono.cabs;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.widget.TextView;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.environment.EnvironmentPickerListener;
import com.jalrono.lib.utils.AppTypefaces;

public class AboutActivity extends BaseAppCompatActivity {

    private TextView aboutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because the platform rejects window
        // feature requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        aboutText = (TextView) findViewById(R.id.tv_about);
        aboutText.setTypeface(AppTypefaces.getRegularTypeface());
        // Within this screen, the about text's click listener is the only way to reach the
        // environment picker.
        aboutText.setOnClickListener(new EnvironmentPickerListener());

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("About");
    }
}
