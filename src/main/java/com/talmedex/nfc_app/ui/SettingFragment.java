/*
 * Shows a dialog with a two-row settings list: one row toggles fingerprint unlock and the other
 * picks an auto-lock delay. The adapter builds the rows from string resources and uses each row's
 * title text to decide how to draw it and how to respond to taps and switch changes. A switch
 * change first asks the authenticator for its state, then shows a fingerprint dialog and starts
 * authentication. The outcome is written to SessionManager, and a posted notifyDataSetChanged
 * redraws the switch from the stored value. An auto-lock choice writes a delay in milliseconds.
 * The host activity must implement the listener interface, or onAttach throws.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DurationFormatter;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.garteno.digital_authentication.Authenticator;
import com.garteno.digital_authentication.AuthResult;
import com.garteno.digital_authentication.AuthSource;
import com.garteno.digital_authentication.lock.FingerDialogs;

import java.util.ArrayList;

public class SettingFragment extends DialogFragment {
    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    private OnFragmentInteractionListener listener;


    public SettingFragment() {
    }

    /**
     * Sets the listener only when the context implements the interface; onAttach later sets it
     * again or throws, whichever constructor was used.
     */
    public SettingFragment(Context context) {
        if (context != null && context instanceof SettingFragment.OnFragmentInteractionListener) {
            this.listener = (SettingFragment.OnFragmentInteractionListener) context;
        }
    }

    /**
     * Declares no methods, so it only marks which hosts may attach this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_finger_print, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.lv_finger_print);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter loads its rows in its own constructor, so the list is complete before the
        // RecyclerView first lays out.
        adapter = new SettingAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface causes a RuntimeException naming the host's
        // toString().
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
    }


    /**
     * Static, so it holds no reference to the fragment and works only through the context it is
     * given.
     */
    private static class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> {
        private Context context;

        /**
         * Handler() binds to the looper of the thread that builds the adapter, which is the thread
         * running onCreateView. Authentication callbacks post refreshRunnable here, so
         * notifyDataSetChanged runs later as a separate message on that looper.
         */
        private Handler handler = new Handler();
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                SettingAdapter.this.notifyDataSetChanged();
            }
        };
        /**
         * Order here is row order; position 0 is the fingerprint row and position 1 is the
         * auto-lock row.
         */
        private ArrayList<String> items;


        public SettingAdapter(Context context) {
            this.context = context;
            items = loadItems(context);
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_setting, parent, false);
            return new SettingViewHolder(view);
        }


        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            // The title is the row's only key, and every branch below compares it with a resource
            // string, so the list and the checks always use the same text.
            final String title = items.get(position);
            holder.titleText.setText(title);

            if (title.equals(context.getResources().getString(R.string.setting_extension_fingerprint))) {
                holder.switchView.setVisibility(View.VISIBLE);
                holder.valueText.setVisibility(View.GONE);
                // Removes the old listener from a recycled holder before setChecked, so restoring
                // the stored value does not call onSwitchChecked and start authentication.
                holder.switchView.setOnCheckedChangeListener(null);

                // The stored state is looked up for the last domain and username saved in
                // AppPreferences.
                boolean useFingerPrint = SessionManager.getInstance(context).isFingerprintEnabled(AppPreferences.getLastDomain(), AppPreferences.getLastUsername());
                holder.switchView.setChecked(useFingerPrint);

            } else if (title.equals(context.getResources().getString(R.string.setting_extension_auto_lock_app))) {
                holder.switchView.setVisibility(View.GONE);
                holder.valueText.setVisibility(View.VISIBLE);
                long autoLockDelay = SessionManager.getInstance(context).getAutoLockDelay();
                // These values match the ones showAutoLockMenu writes: -1 shows Disable and 1000
                // shows Immediate. Any other value, such as 30000, is passed to DurationFormatter
                // and shown as a duration.
                if (autoLockDelay == -1) {
                    holder.valueText.setText(R.string.common_disable);

                } else if (autoLockDelay == 1000) {
                    holder.valueText.setText(R.string.common_immediate);
                } else {
                    holder.valueText.setText(DurationFormatter.formatElapsedTime(context, autoLockDelay));
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleItemClick(view, title);
                }
            });

            // Attached only after setChecked, so only a user toggle reaches onSwitchChecked. The
            // auto-lock row gets this listener too while its switch is hidden, and onSwitchChecked
            // ignores titles other than the fingerprint one.
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    onSwitchChecked(isChecked, title);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when items is null, so the list shows no rows instead of throwing.
            return items != null ? items.size() : 0;
        }


        /**
         * Every cell holds both a value text and a switch; onBindViewHolder picks which one to
         * show by setting visibility.
         */
        public static class SettingViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText;
            private TextView valueText;
            private SwitchCompat switchView;

            public SettingViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.tv_settings);
                valueText = (TextView) itemView.findViewById(R.id.tv_value);
                switchView = (SwitchCompat) itemView.findViewById(R.id.sw_compat);
            }
        }

        private ArrayList<String> loadItems(Context context) {
            ArrayList<String> items = new ArrayList<>();
            items.add(context.getString(R.string.setting_extension_fingerprint));
            items.add(context.getString(R.string.setting_extension_auto_lock_app));
            return items;
        }

        private void handleItemClick(View anchorView, String title) {
            if (TextUtils.isEmpty(title)) {
                return;
            }

            // The title is trimmed before comparing. Taps on the fingerprint row fall through and
            // do nothing here, because that row responds only to its switch.
            if (title.trim().equals(context.getResources().getString(R.string.setting_extension_auto_lock_app))) {
                showAutoLockMenu(anchorView);
            }

        }

        /**
         * The popup is anchored to the row that was tapped.
         */
        private void showAutoLockMenu(View anchorView) {
            PopupMenu popupMenu = new PopupMenu(context, anchorView);
            popupMenu.getMenuInflater().inflate(R.menu.menu_setting_auto_lock_app, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    // Menu ids map to delays in milliseconds: disable is -1, direct is 1000, 10 s
                    // is 10000, 30 s is 30000 and 5 m is 300000. An unmatched id leaves the delay
                    // unchanged, but the list still refreshes and the click is still consumed.
                    if (id == R.id.menu_disable) {
                        SessionManager.getInstance(context).setAutoLockDelay(-1L);
                    } else if (id == R.id.menu_direct) {
                        SessionManager.getInstance(context).setAutoLockDelay(1000L);
                    } else if (id == R.id.menu_10_s) {
                        SessionManager.getInstance(context).setAutoLockDelay(10 * 1000L);
                    } else if (id == R.id.menu_30_s) {
                        SessionManager.getInstance(context).setAutoLockDelay(30 * 1000L);
                    } else if (id == R.id.menu_5_m) {
                        SessionManager.getInstance(context).setAutoLockDelay(5 * 60 * 1000L);
                    }
                    // Called directly rather than posted, since popup menu clicks are delivered on
                    // the UI thread.
                    notifyDataSetChanged();
                    return true;
                }
            });
            // RIGHT aligns the popup with the right edge of the anchor row.
            popupMenu.setGravity(Gravity.RIGHT);
            popupMenu.show();
        }

        private void onSwitchChecked(boolean checked, String title) {
            TraceLogger.logDebug("SettingAdapter", "onSwitchChecked");
            if (title.trim().equals(context.getResources().getString(R.string.setting_extension_fingerprint))) {
                toggleFingerprint(checked);
            }
        }

        private void toggleFingerprint(final boolean fingerprintEnabled) {

            // reportState runs before anything else. Only a true status opens the dialog and
            // starts authentication. A false status shows the result message and posts a refresh,
            // which redraws the switch from the stored value and undoes the user's toggle on
            // screen.
            SessionManager.getInstance(context).getAuthenticator().reportState(new Authenticator.ResultCallback() {
                @Override
                public void onResult(boolean status, AuthResult result, AuthSource source) {
                    if (status) {
                        final FingerDialogs.SimpleFingerDialog fmDialog = new FingerDialogs.SimpleFingerDialog(context, new FingerDialogs.EmptyDialogCallback() {
                            @Override
                            public void onCancel() {
                                // Cancelling the dialog stores the state the switch had before,
                                // since nothing was authenticated, then redraws the rows.
                                SessionManager.getInstance(context).setFingerprintState(!fingerprintEnabled);
                                handler.post(refreshRunnable);
                            }
                        });
                        // The dialog is shown before authentication starts, so playFeedback and
                        // dismiss in the callback act on a visible dialog.
                        fmDialog.show();
                        // disable is the inverse of the switch's new state, so turning the switch
                        // on reaches the branch in finishFingerprintVerification that saves the
                        // account and key.
                        finishFingerprintVerification(fmDialog, !fingerprintEnabled);

                    } else {
                        Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                        handler.post(refreshRunnable);
                    }
                }
            });


        }

        private void finishFingerprintVerification(final FingerDialogs.SimpleFingerDialog dialog, final boolean disable) {
            // The stored state is cleared before authentication starts and stays false unless a
            // successful result sets it again or a cancel restores the earlier state.
            SessionManager.getInstance(context).setFingerprintState(false);

            // This callback can run more than once, because retryable failures leave the dialog
            // open for another attempt. A result that is both retryable and done gets the feedback
            // and toast, then the dismissal and reset.
            SessionManager.getInstance(context).getAuthenticator().authenticate(new Authenticator.ResultCallback() {
                @Override
                public void onResult(boolean status, AuthResult result, AuthSource source) {
                    if (status) {
                        // On success the dialog is closed before any state is written.
                        dialog.dismiss();

                        // Here disable is false when the switch was turned on; this branch stores
                        // the account and key, and the other branch only sets the state to false.
                        if (!disable) {
                            SessionManager.getInstance(context).setFingerprintState(false);
                            SessionManager.getInstance(context).saveFingerprintAccount();
                            SessionManager.getInstance(context).saveFingerprintKey();
                        } else {
                            SessionManager.getInstance(context).setFingerprintState(false);
                        }
                        // Posting the refresh makes the switch show the state saved just above.
                        handler.post(refreshRunnable);

                    } else {
                        if (result.isRetryable()) {
                            // Cancelled results skip the feedback on the dialog but still show
                            // their message.
                            if (dialog != null && !result.isCancelled()) {
                                dialog.playFeedback();
                            }
                            Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        if (result.isDone()) {
                            if (dialog != null) {
                                // Dismisses only while the dialog is still showing, since a cancel
                                // or an earlier success may already have closed it.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            // A finished failure stores false and redraws, so the switch ends up
                            // off.
                            SessionManager.getInstance(context).setFingerprintState(false);
                            handler.post(refreshRunnable);
                        }
                    }
                }


            });
        }

    }


}
