/*
 * A three-step in-app rating prompt inflated into this RelativeLayout, with one container per
 * step. The first step asks whether the user enjoys the app: "yes" switches to the rate step and
 * "no" to the feedback step, and setState shows only the matching container. Accepting feedback
 * sends an email and accepting the rate step opens the market URL, and each is tracked in
 * analytics. Every final answer goes through dismiss, which hides the view and stores in
 * RatingPrefs whether the prompt should open again later.
 */
package com.jalrono.cabs.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.RatingPrefs;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;

public class EffectiveRatingView extends RelativeLayout {
    public enum State {
        INITIAL, RATE, FEEDBACK;
    }

    /**
     * Defaults to INITIAL; the constructor replaces it only when given a non-null state.
     */
    private State state = State.INITIAL;
    private LinearLayout enjoyingJalronoContainer, feedbackContainer, rateContainer;
    private TextView enjoyingText, yesText, noText, yesFeedbackText, noFeedbackText, feedbackText, yesRateText, noRateText, rateText;
    private RatingCallback callback;

    public interface RatingCallback {
        
    }

    public EffectiveRatingView(Context context, State _state) {
        super(context);
        if (_state != null) {
            state = _state;
        }
        initViews();
    }

    private void setState(State _state) {
        state = _state;
        // All three containers are hidden first so that, after the switch, only the one for the
        // new state is visible.
        enjoyingJalronoContainer.setVisibility(View.GONE);
        feedbackContainer.setVisibility(View.GONE);
        rateContainer.setVisibility(View.GONE);
        switch (_state) {
            case INITIAL:
                enjoyingJalronoContainer.setVisibility(View.VISIBLE);
                break;
            case FEEDBACK:
                feedbackContainer.setVisibility(View.VISIBLE);
                break;
            case RATE:
                rateContainer.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    private void initViews() {
        // With this view as root the layout is attached to it, so v is this view and each lookup
        // below searches the inflated children.
        View v = inflate(getContext(), R.layout.layout_effective_rating, this);

        enjoyingJalronoContainer = (LinearLayout) v.findViewById(R.id.ll_enjoying_jalrono_container);
        feedbackContainer = (LinearLayout) v.findViewById(R.id.ll_feedback_container);
        rateContainer = (LinearLayout) v.findViewById(R.id.ll_rate_container);

        enjoyingText = (TextView) v.findViewById(R.id.tv_enjoying);
        enjoyingText.setTypeface(AppTypefaces.getRegularTypeface());

        yesText = (TextView) v.findViewById(R.id.tv_yes);
        yesText.setTypeface(AppTypefaces.getRegularTypeface());

        noText = (TextView) v.findViewById(R.id.tv_no);
        noText.setTypeface(AppTypefaces.getRegularTypeface());

        feedbackText = (TextView) v.findViewById(R.id.tv_feedback);
        feedbackText.setTypeface(AppTypefaces.getRegularTypeface());

        yesFeedbackText = (TextView) v.findViewById(R.id.tv_yes_feedback);
        yesFeedbackText.setTypeface(AppTypefaces.getRegularTypeface());

        noFeedbackText = (TextView) v.findViewById(R.id.tv_no_feedback);
        noFeedbackText.setTypeface(AppTypefaces.getRegularTypeface());

        rateText = (TextView) v.findViewById(R.id.tv_rate);
        rateText.setTypeface(AppTypefaces.getRegularTypeface());

        yesRateText = (TextView) v.findViewById(R.id.tv_yes_rate);
        yesRateText.setTypeface(AppTypefaces.getRegularTypeface());

        noRateText = (TextView) v.findViewById(R.id.tv_no_rate);
        noRateText.setTypeface(AppTypefaces.getRegularTypeface());

        // "No" to the first question leads to the feedback request, while "yes" leads to the
        // request to rate.
        noText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(State.FEEDBACK);
            }
        });

        yesText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(State.RATE);
            }
        });
        
        
        // Declining either follow-up hides the prompt and stores true for opening it again later.
        noFeedbackText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        
        noRateText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        
        yesFeedbackText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The email is sent before the event is tracked, and the prompt is then dismissed
                // with true, like the declines.
                AppUtils.sendFeedbackEmail(getContext());
                CabAnalytics.trackEffectiveRating("Feedback");
                dismiss(true);
            }
        });
        
        yesRateText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    // If no activity can handle the market URL, the exception is caught, the
                    // analytics call after startActivity is skipped, and dismiss(false) still
                    // runs.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getMarketUrl(getContext()))));
                    CabAnalytics.trackEffectiveRating("Open Play store");
                } catch (ActivityNotFoundException e) {
                }
                dismiss(false);
            }
        });
    }
    
    private void dismiss(boolean isOpenSubsequent) {
        // Only hides the view and leaves it in the hierarchy; the stored flag is what carries the
        // choice to later sessions.
        setVisibility(View.GONE);
        RatingPrefs.create(getContext()).setOpenRatingSubsequentTime(isOpenSubsequent);
    }

    public void setCallbacks(RatingCallback _callback) {
        callback = _callback;
    }
}
