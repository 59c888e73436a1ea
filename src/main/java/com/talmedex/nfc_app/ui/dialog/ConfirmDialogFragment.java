/*
 * Confirmation dialog fragment that shows a title and message taken from string resource ids in
 * its arguments, with an OK button and, unless hidden, a Cancel button. The hosting activity has
 * to implement ConfirmListener, because onAttach casts it. A button press reports the choice back
 * to it together with the caller's integer id and the Parcelable holder.
 */
package com.talmedex.nfc_app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Bound in onAttach and cleared in onDetach; clicks while detached are dropped.
     */
    private ConfirmListener listener;
    private Parcelable holder;
    public static ConfirmDialogFragment newInstance(int titleId, int msgId, int id, Parcelable holder) {
        Bundle args = new Bundle();
        args.putInt("msgID", msgId);
        args.putInt("titleID", titleId);
        args.putInt("ID", id);
        args.putParcelable("holder", holder);
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setArguments(args);
        return confirmDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ConfirmListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Goes through the FragmentManager overload of show, which does not pass through the
     * transaction override below.
     */
    public void showDialog(FragmentManager manager) {
        super.show(manager, "AlertConfirmDialog");
    }

    /**
     * Every transaction-based show commits with state loss allowed, so showing after the host
     * saved its state does not throw.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return this.addToTransaction(transaction, tag, true);
    }

    public int addToTransaction(FragmentTransaction transaction, String tag, boolean commitAllowingStateLoss) {
        transaction.add(this, tag);
        return commitAllowingStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String msg = args.getString("msg");
        String title = args.getString("title");
        boolean hideNegativeButton = false;
        if (args != null) {
            if (args.containsKey("BUNDLE_POSITIVE_BUTTON")) {
                hideNegativeButton = args.getBoolean("BUNDLE_POSITIVE_BUTTON");
            }
        }
        // String arguments under "msg" and "title" take precedence. Only when both are absent are
        // the resource ids used, with -1 meaning unset; for example, a msgId of -1 leaves the
        // message null and the dialog shows only the title.
        if ((msg == null) && (title == null)) {
            int titleId = args.getInt("titleID", -1);
            int msgId = args.getInt("msgID", -1);
            if (msgId != -1) {
                msg = getString(msgId);
            }
            if (titleId != -1) {
                title = getString(titleId);
            }
        }
        // Read here so that onClick can hand the same object back to the listener.
        holder = args.getParcelable("holder");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, this)
                .setCancelable(true);
        if (!hideNegativeButton) {
            b.setNegativeButton(android.R.string.cancel, this);
        }
        return b.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The id defaults to -1 if absent. Cancelling through back or outside touch never reaches
        // this method, so the listener gets no callback in that case.
        int id = getArguments().getInt("ID", -1);
        switch (which) {
            case Dialog.BUTTON_POSITIVE: {
                if (listener != null) {
                    listener.onConfirmed(true, id, holder);
                }
                break;
            }
            case Dialog.BUTTON_NEGATIVE: {
                if (listener != null) {
                    listener.onConfirmed(false, id, holder);
                }
                break;
            }
        }
    }

    public interface ConfirmListener {
        /**
         * The holder arrives typed as Object although it was stored as a Parcelable, so receivers
         * must cast it.
         */
        void onConfirmed(boolean accept, int id, Object holder);
    }
}
