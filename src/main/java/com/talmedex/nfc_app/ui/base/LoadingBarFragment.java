/*
 * Builds the bar in code rather than from a layout file.
 */
package com.talmedex.nfc_app.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Indeterminate loading bar that BaseActivity.showLoadingFragment puts into R.id.frame_process.
 */
public class LoadingBarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The horizontal style gives a thin bar rather than a spinner; container and saved state
        // are unused.
        ProgressBar bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        return bar;
    }
}
