package com.talmedex.nfc_app.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog used by BaseActivity for its loading indicator.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
