/*
 * Inflates the mobile-verification layout, and its loader callbacks build an UpdateProfileLoader
 * from an UpdateProfileRequest held in the loader bundle.
 */
package com.jalrono.lib.auth.verify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.verify.loaders.UpdateProfileLoader;
import com.jalrono.lib.auth.verify.model.UpdateProfileRequest;

public class VerifyMobileFragment extends Fragment {

    public static final String TAG = "d";

    public static final String CLASS_NAME = VerifyMobileFragment.class.getCanonicalName();

    public static VerifyMobileFragment newInstance() {
        VerifyMobileFragment fragment = new VerifyMobileFragment();
        // An empty bundle is attached, and nothing in this class reads from it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_fragment_verify_mobile, container, false);
        return view;
    }

    /**
     * Whoever restarts this loader must put an UpdateProfileRequest under KEY_UPDATE_REQUEST,
     * since getSerializable returns null for a missing key. Finished results and resets get no
     * handling here.
     */
    private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks
            = new LoaderManager.LoaderCallbacks<AuthResult>() {
        @Override
        public Loader<AuthResult> onCreateLoader(int loaderId, Bundle args) {
            // return a new Loader instance that is responsible for performing the query
            return new UpdateProfileLoader(getActivity(),
                    (UpdateProfileRequest) args.getSerializable("KEY_UPDATE_REQUEST"));
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result) {

        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {

        }
    };

}
