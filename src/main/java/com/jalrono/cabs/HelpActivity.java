/*
 * Shows help as two tabs, FAQ and terms, over a ViewPager, with rate-us and feedback links above
 * them. onCreate sets up the toolbar and calls setupViews, and only then reads the intent action
 * to choose the opening page, because viewPager is assigned inside setupViews. Tapping a tab moves
 * the pager, and swiping the pager moves the tabs through TabLayoutOnPageChangeListener, so the
 * two stay in step.
 */
package com.jalrono.cabs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.jalrono.cabs.fragments.FaqFragment;
import com.jalrono.cabs.fragments.TermsConditionsFragment;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.StringUtils;

public class HelpActivity extends AppCompatActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.help));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupViews();
        // ACTION_OPEN_FAQ selects page 0 and ACTION_OPEN_TERMS page 1; these are the actions the
        // deep-link screen sets for type=faq and type=terms. Any other action, or none, leaves the
        // pager on its first page.
        if(getIntent() != null && StringUtils.isNotEmpty(getIntent().getAction())) {            
            String action = getIntent().getAction();
            if(action.equals("ACTION_OPEN_FAQ")) {
                viewPager.setCurrentItem(0);
            } else if(action.equals("ACTION_OPEN_TERMS")) {
                viewPager.setCurrentItem(1);
            }                        
        }
    }

    private void setupViews() {
        TextView tv_rate_us = (TextView) findViewById(R.id.tv_rate_us);
        tv_rate_us.setTypeface(AppTypefaces.getRegularTypeface());
        TextView tv_feedback = (TextView) findViewById(R.id.tv_feedback);
        tv_feedback.setTypeface(AppTypefaces.getRegularTypeface());

        tv_rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the app's store page; when no app can handle the URL, the exception is
                    // swallowed and the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getMarketUrl(HelpActivity.this))));
                } catch (ActivityNotFoundException e) {
                    //Theres no app capable of handling the market url.
                }
            }
        });

        tv_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CabUtils.showRatingDialog(HelpActivity.this);
            }
        });

        TabLayout tl_help_options = (TabLayout) findViewById(R.id.tl_help_options);
        // The tab order must match the adapter's positions: tab 0 is the FAQ and tab 1 the terms.
        tl_help_options.addTab(tl_help_options.newTab().setText(R.string.faq));
        tl_help_options.addTab(tl_help_options.newTab().setText(R.string.t_and_c));

        HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.vp_help_options);
        viewPager.setAdapter(adapter);

        tl_help_options.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tl_help_options));

    }

    /**
     * FragmentPagerAdapter calls getItem only for a page whose fragment the fragment manager does
     * not already hold.
     */
    public final class HelpPagerAdapter extends FragmentPagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null; getCount keeps the pager to those two.
            Fragment f = null;
            switch (position) {
                case 0:
                    f = new FaqFragment();
                    break;
                case 1:
                    f = new TermsConditionsFragment();
                default:
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in setupViews, or tabs and pages drift apart.
            return 2;
        }
    }
}
