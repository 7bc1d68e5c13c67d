/*
 * Thanks a user who joined through a referral. It names the referrer from the KEY_REFERRER_NAME
 * extra and takes the reward amount from remote config. It returns RESULT_OK whether the user taps
 * proceed or presses back.
 */
package com.jalrono.cabs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.RemoteConstants;

public class RefereeWelcomeActivity extends BaseAppCompatActivity {

    private static final String TAG = "RefereeWelcomeActivity";
    private TextView welcomeMessageTop;
    private TextView welcomeMessageBottom;
    private Button proceedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referee_welcome);

        String referrerName = getIntent().getStringExtra("KEY_REFERRER_NAME");

        bindViews();

        welcomeMessageTop.setText("Hi,\nThanks for accepting \n" + referrerName+ "'s invitation!");
        welcomeMessageBottom.setText("You've just earned \u20B9" +
                Integer.toString(RemoteConstants.getInteger("inviteAndEarnAmount",
                        Integer.valueOf(50)).intValue()) +
                " jalrono credits, which will be transferred to your wallet soon after you take your first ride.\n\nStart referring to keep earning!");

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back gives the same result as the proceed button, so the caller can't tell the two
        // apart.
        setResult(RESULT_OK);
        finish();
    }

    private void bindViews() {
        welcomeMessageTop = (TextView)findViewById(R.id.tv_welcome_msg1);
        welcomeMessageTop.setTypeface(AppTypefaces.getRegularTypeface());

        welcomeMessageBottom = (TextView)findViewById(R.id.tv_welcome_msg2);
        welcomeMessageBottom.setTypeface(AppTypefaces.getLightTypeface());

        proceedButton = (Button)findViewById(R.id.btn_proceed);
        proceedButton.setTypeface(AppTypefaces.getRegularTypeface());
    }
}
