/*
 * Shows the preference screen loaded from the settings XML, with a save item in the options menu.
 * Choosing that item calls onSave on the host activity, which must implement OnSaveListener
 * because onAttach casts it.
 */
package com.talmedex.nfc_app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talmedex.nfc_app.R;

public class SettingsFragment extends PreferenceFragment {
    private OnSaveListener listener;

    public static SettingsFragment newInstance(Bundle args) {
        SettingsFragment fragment = new SettingsFragment();
        // With null args the fragment keeps no arguments bundle.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnSaveListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        // Without this, onCreateOptionsMenu is never called and the save item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_admin_access_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save_access) {
            if (listener != null) {
                // The listener is null after detach, so a late menu event does nothing.
                listener.onSave();
            }
        }
        // The save item is still passed on to the superclass, so its result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The interface On save listener.
     */
    public interface OnSaveListener {

        /**
         * On save.
         */
        void onSave();
    }
}
