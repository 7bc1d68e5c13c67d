/*
 * Shows a pager of onboarding images with a dot indicator, an embedded login-buttons child
 * fragment, an optional Truecaller login row and a skip label. Callers build it with newInstance
 * and should call setLoginCallback before the view is created, because onCreateView hands
 * loginCallback to the child fragment only at that moment. The Truecaller row reads
 * truecallerCallback only when clicked. One Handler drives auto scroll: each message moves one
 * page and reposts itself after 4000 ms. Touching the pager cancels pending messages and queues a
 * single delayed one, and in this file that delayed message is what starts the cycle.
 */
package com.jalrono.cabs.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.listener.AuthListener;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.utils.AppTypefaces;
import com.squareup.picasso.Picasso;
import com.truecaller.android.sdk.TrueButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class OnboardingFragment extends Fragment {

    /**
     * Canonical class name, available for use as a fragment tag.
     */
    public final static String CLASS_NAME = OnboardingFragment.class.getCanonicalName();

    public static final String TAG = "c";

    /**
     * handleMessage never checks msg.what, so both codes advance the page. The separate codes only
     * let removeMessages cancel each kind of pending message.
     */
    public static final int CHANGE_PAGE_ON_MESSAGE = 1;
    public static final int RESUME_SCROLL_ON_MESSAGE = 2;

    /**
     * Milliseconds between automatic page changes, and the pause after a touch.
     */
    public static final int AUTO_PAGE_CHANGE_DELAY = 4000;

    /**
     * Resolved in onCreate from the target fragment first, then the activity. It stays null if
     * neither implements OnboardingCallback.
     */
    private OnboardingCallback listener;

    private AuthListenerAdapter truecallerCallback;
    private AuthListenerAdapter loginCallback;

    /**
     * Created in onCreateView and emptied in onDestroyView, so it lives only as long as the view.
     */
    private Handler autoScrollHandler;

    /**
     * Image resource ids read from the arguments in onCreate; the list stays null when there are
     * no arguments.
     */
    private ArrayList<Integer> onboardingScreens;

    private RelativeLayout trueCallerContainer;


    /**
     * Stores the list under the same key that onCreate reads back, so the list survives fragment
     * re-creation with the arguments.
     */
    public static OnboardingFragment newInstance(ArrayList<Integer> onboardingScreensResourceIds) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("KEY_ONBOARDING_SCREENS", onboardingScreensResourceIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A listener already set is kept; otherwise the target fragment wins over the activity
        // when both implement the callback.
        if(listener == null) {
            if (getTargetFragment() instanceof OnboardingCallback) {
                listener = (OnboardingCallback) getTargetFragment();
            } else if (getActivity() instanceof OnboardingCallback) {
                listener = (OnboardingCallback) getActivity();
            }
        }
        if (getArguments() != null) {
            onboardingScreens = getArguments().getIntegerArrayList("KEY_ONBOARDING_SCREENS");
        }
    }

    public void setTrueCallerCallback(AuthListenerAdapter callback) {
        truecallerCallback = callback;
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboarding, null);

        final ViewPager pager = (ViewPager) view.findViewById(R.id.vp_onboarding);
        final OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(onboardingScreens);
        pager.setAdapter(adapter);

        // Returning false leaves the event unconsumed, so the pager still handles swipes.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pause auto scrolling on touch and resume it after a delay
                if(autoScrollHandler != null) {

                    // Both kinds are cleared first so exactly one delayed message is pending after
                    // any number of touches. Scrolling then resumes 4000 ms after the last touch.
                    autoScrollHandler.removeMessages(CHANGE_PAGE_ON_MESSAGE);
                    autoScrollHandler.removeMessages(RESUME_SCROLL_ON_MESSAGE);

                    autoScrollHandler.sendEmptyMessageDelayed(RESUME_SCROLL_ON_MESSAGE, AUTO_PAGE_CHANGE_DELAY);
                }
                return false;
            }
        });

        CirclePageIndicator pageIndicator = (CirclePageIndicator)view.findViewById(R.id.cpi_onboarding);
        pageIndicator.setViewPager(pager);

        // Wraps from the last page to the first. With 3 pages, item 2 goes to 0 and item 0 goes to
        // 1. Each message reposts CHANGE_PAGE_ON_MESSAGE, so the cycle keeps itself going until
        // messages are removed.
        autoScrollHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                int currentItem = pager.getCurrentItem();
                int nextItem;
                if (currentItem == adapter.getCount() - 1) {
                    nextItem = 0;
                } else {
                    nextItem = currentItem + 1;
                }
                pager.setCurrentItem(nextItem, true);

                autoScrollHandler.sendEmptyMessageDelayed(CHANGE_PAGE_ON_MESSAGE, AUTO_PAGE_CHANGE_DELAY);

                return true;
            }
        });

        // A child fragment left under this tag, for example after re-creation, is removed first so
        // only one buttons fragment ends up in the container.
        AuthButtonsFragment authButtonsFragment =
                (AuthButtonsFragment)getChildFragmentManager().findFragmentByTag(AuthButtonsFragment.CLASS_NAME);
        if(authButtonsFragment != null)
        {
            getChildFragmentManager().beginTransaction().remove(authButtonsFragment).commitAllowingStateLoss();
        }
        authButtonsFragment = AuthButtonsFragment.newInstance();
        // loginCallback is read here once; setting it later does not reach this child.
        authButtonsFragment.setListener(loginCallback);

        getChildFragmentManager().beginTransaction().add(R.id.fl_login_buttons_container,
                authButtonsFragment, AuthButtonsFragment.CLASS_NAME).commitAllowingStateLoss();

        // The row becomes visible only when the TRUECALLER grant type is enabled and a TrueButton
        // reports itself usable. Otherwise it keeps its state from the layout.
        if(IxiAuth.getInstance().getGrantTypes().contains(IxiAuth.GrantType.TRUECALLER)) {
            TrueButton trueButton = new TrueButton(getActivity());
            if(trueButton.isUsable()) {
                trueCallerContainer = (RelativeLayout) view.findViewById(R.id.rl_true_caller);
                trueCallerContainer.setVisibility(View.VISIBLE);
                trueCallerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // truecallerCallback is read at click time, so setTrueCallerCallback may
                        // be called any time before the click.
                        IxiAuth.getInstance().login((AppCompatActivity)getActivity(),
                                LoginRequest.createGrantOnlyRequest(IxiAuth.GrantType.TRUECALLER),
                                truecallerCallback);
                    }
                });
            }
        }

        TextView tvSkip = (TextView) view.findViewById(R.id.tv_skip);
        tvSkip.setTypeface(AppTypefaces.getRegularTypeface());
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // The callback declares no skip action, so nothing further happens
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending message, so no page change runs against a pager whose
        // view is gone.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    public void setLoginCallback(AuthListenerAdapter callback) {
        this.loginCallback = callback;
    }

    /**
     * Adds nothing to AuthListener; it marks which host onCreate accepts as the listener.
     */
    public interface OnboardingCallback extends AuthListener {

    }

    /**
     * One ImageView per resource id, with the view itself used as the page key.
     */
    private final class OnboardingPagerAdapter extends PagerAdapter {

        private ArrayList<Integer> screens;

        private OnboardingPagerAdapter(ArrayList<Integer> screens) {
            this.screens = screens;
        }

        @Override
        public int getCount() {
            return screens.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Works because instantiateItem returns the ImageView it adds as the page key.
            return arg0 == ((ImageView) arg1);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER);

            // Picasso loads the resource into the view asynchronously using the application
            // context.
            Picasso.with(getActivity().getApplicationContext()).load(screens.get(position)).into(imageView);

            ((ViewPager) container).addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public void finishUpdate(View arg0) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        /**
         * Returning null means the adapter keeps no state across restores.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {}
    }

}
