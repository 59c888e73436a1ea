/*
 * Builds the fingerprint prompt dialogs and the feedback played on a failed scan.
 * SimpleFingerDialog wraps a layout with only a Cancel button. FingerDialog adds a hidden
 * pass-code area, an OK button that hands the typed password to the callback and a button that
 * reports the user chose the pass code. Both wrappers inflate their layout, keep the finger icon
 * view and pass show, dismiss and isShowing to an AlertDialog; playFeedback vibrates the device
 * and shakes that icon. User actions reach the caller only through DialogCallback.
 */
package com.garteno.digital_authentication.lock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.EditText;

import com.garteno.digital_authentication.Resources;

public class FingerDialogs {
    /**
     * Cancel-only prompt; the swipe icon and container views from its layout are kept in
     * package-private fields next to the finger icon.
     */
    public static class SimpleFingerDialog {
        private Context context;
        View fingerIcon;
        View swipeIcon;
        ViewGroup container;
        AlertDialog dialog;

        public SimpleFingerDialog(Context context, DialogCallback callback) {
            this.context = context;


            LayoutInflater inflater = LayoutInflater.from(context);
            View content = inflater.inflate(Resources.LayoutRes.finger_dialog_simple, null);
            fingerIcon = content.findViewById(Resources.IdRes.imv_finger);
            swipeIcon = content.findViewById(Resources.IdRes.imv_finger_swipe);

            container = (ViewGroup) content.findViewById(Resources.IdRes.vg_container);
            dialog = createCancelDialog(context, content, callback);
        }

        public boolean isShowing() {
            return dialog.isShowing();
        }

        public void show() {
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }

        public void playFeedback() {
            vibrate(context);
            shakeView(fingerIcon, 1000);
        }
    }

    /**
     * Prompt with the pass-code fallback; its callback can receive onPasswordEntered and
     * onFingerResult as well as onCancel.
     */
    public static class FingerDialog {
        private Context context;
        View fingerIcon;
        AlertDialog dialog;

        public FingerDialog(Context context, DialogCallback callback) {
            this.context = context;


            LayoutInflater inflater = LayoutInflater.from(context);
            View content = inflater.inflate(Resources.LayoutRes.finger_dialog, null);
            fingerIcon = content.findViewById(Resources.IdRes.imv_finger);
            dialog = createFingerDialog(context, content, callback);
        }

        public boolean isShowing() {
            return dialog.isShowing();
        }

        public void show() {
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }

        public void playFeedback() {
            vibrate(context);
            shakeView(fingerIcon, 1000);
        }
    }


    /**
     * No-op callback, so a caller can override only the events it needs.
     */
    public static class EmptyDialogCallback implements DialogCallback {
        @Override
        public void onCancel() {
        }

        @Override
        public void onPasswordEntered(String text) {

        }

        @Override
        public void onFingerResult(boolean success, boolean isUsePassCode) {

        }
    }

    /**
     * Events from the dialogs: onCancel comes from the Cancel button, onPasswordEntered from OK
     * with the typed text, and onFingerResult, which the pass-code button fires as (false, true).
     */
    public interface DialogCallback {
        void onCancel();

        void onPasswordEntered(String password);

        void onFingerResult(boolean success, boolean isUsePassCode);
    }


    /**
     * The cycle interpolator turns the 16 px offset into seven swings between +16 and -16 px over
     * the duration, ending at the original position. ViewPropertyAnimator starts by itself, so no
     * start call is needed.
     */
    private static void shakeView(View fingerIcon, long duration) {
        fingerIcon.animate()
                .translationX(16)
                .setDuration(duration)
                .setInterpolator(new CycleInterpolator(7));
    }

    /**
     * Vibrating needs the VIBRATE permission in the manifest; the lint check for it is suppressed
     * here.
     */
    @SuppressLint("MissingPermission")
    private static Vibrator vibrate(Context context) {
        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // 0 : Start without a delay
        // 500 : Vibrate for 500 milliseconds
        // 500 : Sleep for 500 milliseconds
        long[] pattern = {0, 500, 500};

        // -1 : Do not repeat
        vibe.vibrate(pattern, -1);

        return vibe;
    }

    private static AlertDialog createCancelDialog(Context context, View content, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(content);
        // Not cancelable, so Back and touches outside do not close it; only the Cancel button
        // does, after calling onCancel.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });
        return builder.create();
    }


    private static AlertDialog createFingerDialog(Context context, View content, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View fingerIcon = content.findViewById(Resources.IdRes.imv_finger);
        View vgPassCode = content.findViewById(Resources.IdRes.vg_pass_code);
        final EditText edPassword = (EditText) content.findViewById(Resources.IdRes.ed_password);
        // The pass-code area starts hidden, so the dialog first shows only the fingerprint prompt.
        vgPassCode.setVisibility(View.GONE);

        final Button btUsePassCode = (Button) content.findViewById(Resources.IdRes.bt_use);
        btUsePassCode.setText(Resources.StringRes.fingermodule_use_screen_lock_type);

        Button bOK = (Button) content.findViewById(Resources.IdRes.bt_ok);
        // OK is a plain button in the content view rather than a dialog button, so clicking it
        // leaves the dialog open. The field is cleared after the text is delivered, so a retry
        // starts empty.
        bOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPasswordEntered(edPassword.getText().toString());
                edPassword.setText("");
            }
        });



        builder.setView(content);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });

        AlertDialog dialog = builder.create();
        // Like OK, this button lives in the content view and does not dismiss the dialog; the
        // callback decides what happens next.
        btUsePassCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No finger was scanned: the user chose the pass code instead.
                callback.onFingerResult(false, true);

            }
        });
        return dialog;
    }
}
