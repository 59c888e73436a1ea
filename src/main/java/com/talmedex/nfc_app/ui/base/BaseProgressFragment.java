/*
 * Fragment base that builds two-button alert dialogs the user cannot cancel, and manages one
 * LoadingDialog per fragment. showProgress creates the loading dialog when none exists and shows
 * it if it is not already showing. hideProgress dismisses the dialog and drops it, so the next
 * show builds a new one. onPause dismisses without dropping it.
 */
package com.talmedex.nfc_app.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.ui.dialog.LoadingDialog;
import com.talmedex.nfc_app.utils.TraceLogger;

public class BaseProgressFragment extends Fragment {
    private LoadingDialog progressDialog;

    /**
     * One listener serves both buttons and tells them apart by its `which` argument; the dialog is
     * returned unshown, so the caller must call show().
     */
    public AlertDialog createAlertDialog(Context context, String title, String message, String negativeText, String positiveText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(negativeText, listener);
        dialog.setPositiveButton(positiveText, listener);
        dialog.setCancelable(false);
        return dialog.create();
    }

    public AlertDialog showNegativeDialog(Context context, String title, String message, String negativeText, String positiveText, DialogInterface.OnClickListener listener) {
        // Builds the same dialog as createAlertDialog and also returns it unshown.
        return createAlertDialog(context, title, message, negativeText, positiveText, listener);
    }

    public final void showLoading() {
        showProgress(getString(R.string.loading));
    }

    public void onPause() {
        super.onPause();
        // The reference is kept, so a later showProgress shows the same dialog again with its
        // earlier message.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void showProgress(CharSequence message) {
        // The message is set only when the dialog is created; a later call with a different
        // message leaves the old text until hideProgress drops the dialog.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // When the user cancels, for example with the back key, hideProgress runs and drops the
        // dialog, so the next showProgress creates a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                hideProgress(true);
            }
        });
        if (!progressDialog.isShowing()) {
            TraceLogger.logError("Progress Fragment", "Show");
            progressDialog.show();
        }
    }

    /**
     * Safe to call when nothing is showing; the null check makes it a no-op then. The closeDialog
     * value does not change what it does.
     */
    public final void hideProgress(boolean closeDialog) {
        if (progressDialog != null) {
            TraceLogger.logVerbose("VKD", "abort baseFragment mProgress.isShowing : " + progressDialog.isShowing());
            progressDialog.dismiss();
            progressDialog = null;
            TraceLogger.logError("Progress Fragment", "HIDE");
        }
    }

    public final void hideLoading(boolean closeDialog) {
        // Same as hideProgress, passing the flag through.
        hideProgress(closeDialog);
    }

    public void clear() {
    }
}
