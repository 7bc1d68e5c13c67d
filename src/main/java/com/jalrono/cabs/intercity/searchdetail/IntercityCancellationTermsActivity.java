/*
 * Shows the intercity cancellation terms screen. onCreate sets up the toolbar, binds the views,
 * shows a progress overlay and then starts a loader. When that loader finishes, the callbacks hide
 * the overlay and join the returned lines into one block of text with a blank line between terms.
 * The overlay must be made visible before the load starts, because displayTerms is the only place
 * that hides it.
 */
package com.jalrono.cabs.intercity.searchdetail;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.loaders.CancellationTermsLoader;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;

import java.util.List;

public class IntercityCancellationTermsActivity extends BaseAppCompatActivity
{
	/**
	 * Identifies the terms loader to the LoaderManager; restartLoader with this id discards any
	 * earlier loader kept under the same id.
	 */
	private final int REQUEST_ID = 1;

	private FrameLayout progressBar;
	private TextView termsText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercity_cancellation_terms_acivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.cancellation_terms_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
		progressBar.setVisibility(View.VISIBLE);
		// restartLoader creates a new CancellationTermsLoader on each onCreate, and forceLoad
		// starts its background work at once.
		getSupportLoaderManager().restartLoader(REQUEST_ID, null, loaderCallbacks).forceLoad();
	}

	private void initViews()
	{
		progressBar = (FrameLayout) findViewById(R.id.fl_progress_bar);
		termsText = (TextView) findViewById(R.id.tv_cancellation_terms_val);
		termsText.setTypeface(AppTypefaces.getRegularTypeface());
	}

	private LoaderManager.LoaderCallbacks<List<String>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<String>>()
	{
		@Override
		public Loader<List<String>> onCreateLoader(int id, Bundle args)
		{
			return new CancellationTermsLoader(IntercityCancellationTermsActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<List<String>> loader, List<String> data)
		{
			displayTerms(loader, data);
		}

		@Override
		public void onLoaderReset(Loader<List<String>> loader)
		{

		}

		public void displayTerms(final Loader<List<String>> loader, List<String> termsList)
		{
			// The overlay is hidden even when the result is null or empty; in that case termsText
			// keeps whatever text the layout gives it.
			progressBar.setVisibility(View.GONE);
			if (termsList != null && !termsList.isEmpty())
			{
				StringBuilder builder = new StringBuilder();
				for (String term : termsList)
				{
					// Each term is followed by two newlines, so the terms "A" and "B" produce
					// "A\n\nB\n\n", with a trailing blank line.
					builder.append(term + "\n\n");
				}
				termsText.setText(builder.toString());
			}
		}
	};
}
