/*
 * Shows frequently asked questions fetched over HTTP, each question expanding to show its answer,
 * with at most one expanded at a time. onCreateView shows a progress overlay and restarts loader 1
 * on the activity's loader manager. FaqLoader fetches and parses a JSON array of question and
 * answer objects in the background, and the callbacks hide the overlay and attach a FaqAdapter
 * holding the results. Any load or parse failure yields an empty list, so the overlay is hidden
 * and an empty list is shown.
 */
package com.jalrono.cabs.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FaqFragment extends Fragment {

    private FrameLayout progressBar;
    private ExpandableListView faqList;
    /**
     * The loader runs on the activity's loader manager, where it shares the id space with
     * TermsConditionsFragment's loader 2.
     */
    private LoaderManager.LoaderCallbacks<List<FaqItem>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FaqItem>>() {
        @Override
        public Loader<List<FaqItem>> onCreateLoader(int i, Bundle bundle) {
            return new FaqLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<FaqItem>> listLoader, List<FaqItem> faqList) {
            deliverFaqs(listLoader, faqList);
        }

        @Override
        public void onLoaderReset(Loader<List<FaqItem>> listLoader) {

        }

        public void deliverFaqs(Loader<List<FaqItem>> listLoader, List<FaqItem> faqItems) {
            // The overlay is hidden before the null check, so it does not stay visible even when
            // no list arrives.
            progressBar.setVisibility(View.GONE);
            if (faqItems == null) {
                return;
            }
            faqList.setAdapter(new FaqAdapter(getActivity(), faqItems));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View faqLayout = inflater.inflate(R.layout.fragment_faq, container, false);

        faqList = (ExpandableListView) faqLayout.findViewById(R.id.lv_faq);

        faqList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Remembers the open group. It starts at -1, so the first expansion asks to collapse
            // -1, which matches no group.
            int lastExpanded = -1;

            @Override
            public void onGroupExpand(int groupPosition) {

                // Opening group 3 while group 1 is open collapses group 1. Because no other group
                // stays open, the group index equals its flat list position, which is what
                // setSelection expects when it scrolls the group into view.
                if (groupPosition != lastExpanded) {
                    faqList.collapseGroup(lastExpanded);
                }
                lastExpanded = groupPosition;
                faqList.setSelection(groupPosition);
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // Places the expand indicator near the right edge; on a 1080 px wide screen at density 3
        // it spans 930 to 1050 px.
        faqList.setIndicatorBounds(width - dpToPx(50.0f), width - dpToPx(10.0f));

        progressBar = (FrameLayout) faqLayout.findViewById(R.id.fl_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        // forceLoad is needed because AsyncTaskLoader does not start loading on its own unless
        // onStartLoading triggers it, and FaqLoader does not override that method.
        getActivity().getSupportLoaderManager().restartLoader(1, null, loaderCallbacks).forceLoad();


        return faqLayout;
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 gives
        // 10.5, then 11.0, then 11.
        float px = dp * getResources().getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }

    private final static class FaqLoader extends AsyncTaskLoader<List<FaqItem>> {
        public FaqLoader(Context context) {
            super(context);
        }

        @Override
        public List<FaqItem> loadInBackground() {
            return loadFaqs();
        }

        /**
         * Runs on the loader's worker thread. A null response, an IOException or a JSONException
         * all end in an empty list. If any entry lacks "question" or "answer", getString throws
         * and every item parsed so far is discarded.
         */
        public List<FaqItem> loadFaqs() {

            String url = UrlBuilder.faqUrl();
            try {
                String response = HttpClient.getInstance().get(String.class, url);

                if (response != null) {
                    JSONArray faqArray = new JSONArray(response);
                    List<FaqItem> faqList = new ArrayList<FaqItem>();
                    for (int i = 0; i < faqArray.length(); i++) {
                        FaqItem faqItem = new FaqItem();
                        JSONObject faqObject = faqArray.getJSONObject(i);
                        faqItem.setQuestion(faqObject.getString("question"));
                        faqItem.setAnswer(faqObject.getString("answer"));
                        faqList.add(faqItem);
                    }
                    return faqList;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Collections.emptyList();
        }
    }

    private final static class FaqItem {
        private String question;
        private String answer;

        public String getAnswer() {
            return answer;
        }

        public String getQuestion() {
            return question;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public void setQuestion(String question) {
            this.question = question;
        }
    }

    private final class FaqAdapter extends BaseExpandableListAdapter {

        private List<FaqItem> items;
        private Context c;

        public FaqAdapter(Context context, List<FaqItem> faqList) {
            items = faqList;
            c = context;
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public int getChildrenCount(int i) {
            // Each question has exactly one child, its answer.
            return 1;
        }

        @Override
        public Object getGroup(int i) {
            return items.get(i).getQuestion();
        }

        @Override
        public Object getChild(int i, int j) {
            return items.get(i).getAnswer();
        }

        @Override
        public long getGroupId(int i) {
            // Ids are positions and hasStableIds returns false, so ids carry no meaning across
            // data changes.
            return i;
        }

        @Override
        public long getChildId(int i, int i2) {
            return i2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean isExpanded, View view, ViewGroup viewGroup) {

            // A new row is inflated on every call; the recycled view passed in is not used.
            final View faq = LayoutInflater.from(c).inflate(R.layout.row_faq, null, false);
            final TextView question = (TextView) faq.findViewById(R.id.tv_question);
            ImageView arrow = ((ImageView) faq.findViewById(R.id.iv_arrow));
            // The arrow shows whether the group is expanded.
            if (isExpanded) {
                arrow.setBackgroundResource(R.drawable.up);
            } else {
                arrow.setBackgroundResource(R.drawable.down);
            }

            question.setText((String) getGroup(i));

            return faq;
        }

        @Override
        public View getChildView(int i, int i2, boolean b, View view, ViewGroup viewGroup) {

            String answer = (String) getChild(i, i2);
            final View faq = LayoutInflater.from(c).inflate(R.layout.row_faq_child, null, false);
            final TextView question = (TextView) faq.findViewById(R.id.tv_question);
            question.setText(answer);

            return faq;
        }

        @Override
        public boolean isChildSelectable(int i, int i2) {
            // Answers can be read but not selected.
            return false;
        }
    }

}
