/*
 * Lists scanned beacons for an administrator and lets one be given a name and a range, then
 * registered with the server. The base class hands scan results to onBeaconsUpdated, which passes
 * the filtered list to the inner adapter. Tapping a row opens a dialog, and its checked input is
 * written into that same BeaconModel before registBeacon sends it through the shared request
 * queue. The host activity must implement BeaconRegistListener, because onAttach casts it, and it
 * hears of each successful registration. Views are bound in onCreateView and the adapter and
 * listeners in onActivityCreated, and onBeaconsUpdated uses that adapter.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.RegistBeaconRequest;
import com.talmedex.nfc_app.service.client.beacon_new_api.RegistBeaconResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.utils.KeyboardUtils;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.talmedex.nfc_app.utils.ToastHelper;

import java.util.List;
import java.util.UUID;

public class AdminBeaconFragment extends BaseBeaconFragment {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private TextView noDataView;
    /**
     * Built in onActivityCreated and null before then.
     */
    private BeaconAdapter adapter;

    /**
     * The host activity, cast in onAttach and cleared in onDetach, so a registration callback
     * arriving after detach finds it null and skips the notice.
     */
    private BeaconRegistListener listener;

    /**
     * Random per fragment instance, set in onCreate and put on every registration request this
     * fragment queues, so they can be told apart from other requests in the shared queue.
     */
    private String requestTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_admin_beacon_setting, container, false);
        listView = (ListView) root.findViewById(R.id.refresh_list_view);
        noDataView = (TextView) root.findViewById(R.id.nodata);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        return root;
    }

    @Override
    protected void onBeaconsUpdated(List<BeaconModel> all, List<BeaconModel> filtered) {

        Log.d("BeaconFragment", "listbeacon: " + filtered.size());
        // The empty-state text shows only when the filtered list has no entries: 3 beacons hide
        // it, 0 shows it.
        noDataView.setVisibility(filtered.size() > 0 ? View.GONE : View.VISIBLE);
        // The adapter keeps this list reference as given, and notifyDataSetChanged makes the
        // ListView redraw its rows from it.
        adapter.setBeacons(filtered);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = UUID.randomUUID().toString();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreate because listView is only bound once onCreateView
        // has run.
        adapter = new BeaconAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the filtered list the adapter holds, so the
                // dialog edits that very model object.
                BeaconModel beacon = (BeaconModel) adapter.getItem(position);
                showEditDialog(beacon);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts the background beacon service and a new scan; the
                // spinner keeps turning until stopRefreshing is called.
                BeaconService.startBeaconService(getActivity());
                startScan(true);
            }
        });
    }

    /**
     * The null check lets callers use this before onCreateView has bound the layout.
     */
    public void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host does not implement BeaconRegistListener, so the
        // host must implement it.
        listener = (BeaconRegistListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, a cancel included, closes the host activity.
        if (resultCode != Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * A null model does nothing; with no network a toast shows and the method returns before
     * showLoading, so no spinner is left behind. Otherwise the request is queued, and both its
     * success and error callbacks hide the loading view.
     */
    private void registBeacon(final BeaconModel beaconModel) {
        if (beaconModel != null) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastHelper.showCenteredToast(getActivity(), getString(R.string.alert_common_error_no_internet));
                return;
            }
            showLoading();

            RegistBeaconRequest request = new RegistBeaconRequest(getActivity(), beaconModel, new com.android.volley.Response.Listener<RegistBeaconResponse>() {
                @Override
                public void onResponse(RegistBeaconResponse response) {
                    //Successfull
                    Log.d("AdminBea", "onResponse");
                    // The listener hears only of a non-null response while the fragment is still
                    // attached; the loading view is hidden either way.
                    if (response != null && listener != null) {
                        listener.onBeaconRegistered(beaconModel);
                    }
                    hideLoading(false);
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("AdminBea", "onErrorResponse: " + error.getMessage());
                    // Failures are only logged; the model keeps the name and range the dialog
                    // already wrote into it.
                    hideLoading(false);
                }
            });
            request.setTag(requestTag);
            RequestManager.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    /**
     * Rows come from the list given to setBeacons; until then beacons is null and getCount reports
     * 0, so no rows are drawn.
     */
    private class BeaconAdapter extends BaseAdapter {

        private Context context;
        private List<BeaconModel> beacons;

        public BeaconAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return beacons == null ? 0 : beacons.size();
        }

        @Override
        public Object getItem(int position) {
            return beacons.get(position);

        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across list updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            final BeaconViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag, so findViewById runs once per
            // inflated row, not per bind.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_beacon_setting_item, parent, false);
                viewHolder = new BeaconViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (BeaconViewHolder) view.getTag();
            }

            final BeaconModel model = beacons.get(position);
            // Registered beacons show their set name and the rest their default name, each
            // formatted into the title_beacon_name string.
            String name = String.format(model.isRegist() ? getString(R.string.title_beacon_name) : getString(R.string.title_beacon_name), model.isRegist() ? String.valueOf(model.getName_set()) : String.valueOf(model.getName_default()));
            viewHolder.nameView.setText(
                    name
            );
            // The range number is formatted into title_beacon_range, then " meter(s)" is appended.
            viewHolder.rangeView.setText(
                    String.format(getString(R.string.title_beacon_range), String.valueOf(model.getRange())) + " meter(s)"
            );

            String status = model.isRegist() ? getString(R.string.txt_registered) : getString(R.string.txt_not_registered);
            viewHolder.statusView.setText(status);

            return view;
        }

        public void setBeacons(List<BeaconModel> beacons) {
            this.beacons = beacons;
        }

        class BeaconViewHolder {
            TextView nameView;
            TextView rangeView;
            TextView statusView;

            BeaconViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.tv_beacon_name);
                rangeView = (TextView) view.findViewById(R.id.tv_beacon_range);
                statusView = (TextView) view.findViewById(R.id.tv_beacon_status);
            }
        }
    }

    /**
     * Only one edit dialog exists at a time; dismissDialog sets this back to null.
     */
    AlertDialog registDialog = null;

    private void showEditDialog(final BeaconModel beaconModel) {

        // A second tap while the dialog is open is ignored.
        if (registDialog != null && registDialog.isShowing()) {
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.widget_input_regist_beacon, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        final EditText nameInput = (EditText) view.findViewById(R.id.editTextDialogUserInput);
        final EditText rangeInput = (EditText) view.findViewById(R.id.editTextDialogRangeInput);

        // Prefill: the set name when it is non-empty, otherwise the default name; the current
        // range for a registered beacon, otherwise "20".
        nameInput.setText(!TextUtils.isEmpty(beaconModel.getName_set()) ? beaconModel.getName_set() : beaconModel.getName_default());
        rangeInput.setText(beaconModel.isRegist() ? String.valueOf(beaconModel.getRange()) : "20");

        nameInput.setHint(getString(R.string.admin_beacon_input_beacon_name));
        rangeInput.setHint(getString(R.string.admin_beacon_str_range_prompt));

        alertDialogBuilder.setCancelable(true);
        // Both buttons start with no listener; the positive one gets its own handler in onShow so
        // a bad input does not close the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

        registDialog = alertDialogBuilder.create();
        // getWindow is available once create has run, before show.
        registDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        registDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Own click handler so the dialog stays open while the input is invalid
                registDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in order: a blank trimmed name shows the name prompt; an
                        // empty range or one parsing to 0 or less shows the range prompt. For
                        // example "0", "-5" or "." give the range prompt, and "12.5" passes.
                        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                            ToastHelper.showCenteredToast(getActivity(), getString(R.string.admin_beacon_input_beacon_name));
                        } else if (TextUtils.isEmpty(rangeInput.getText()) || parseRange(rangeInput.getText().toString()) <= 0) {
                            ToastHelper.showCenteredToast(getActivity(), getString(R.string.admin_beacon_str_range_prompt));
                        } else {
                            if (!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(rangeInput.getText())) {
                                KeyboardUtils.hideKeyboard(getActivity(), nameInput);
                                KeyboardUtils.hideKeyboard(getActivity(), rangeInput);
                                // The model is changed in place, so the object in the adapter's
                                // list already holds the new name and range when the request is
                                // sent.
                                beaconModel.setName_set(nameInput.getText().toString().trim());
                                // The range text has already parsed to a positive number above, so
                                // "12.5" becomes 12.5f here.
                                beaconModel.setRange(Float.valueOf(rangeInput.getText().toString().trim()).floatValue());
                                registBeacon(beaconModel);
                                // Closes right after the request is queued; the request's outcome
                                // does not reopen the dialog.
                                dismissDialog();
                            }

                        }
                    }
                });
            }
        });
        registDialog.show();
    }

    /**
     * The range typed, or 0 when it is no number (a lone decimal point), so the range prompt shows.
     */
    private static float parseRange(String text) {
        try {
            // Float.valueOf also accepts forms such as "1e3", which give 1000.
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Clearing the field lets the next tap build a fresh dialog; when the dialog is not showing,
     * nothing changes.
     */
    public void dismissDialog() {
        if (registDialog != null && registDialog.isShowing()) {
            registDialog.dismiss();
            registDialog = null;
        }
    }

    /**
     * The interface Beacon regist listener.
     */
    public interface BeaconRegistListener extends BeaconScanListener {

        /**
         * On beacon registered.
         *
         * @param beaconNew the registered beacon
         */
        void onBeaconRegistered(BeaconModel beaconNew);
    }
}
