/*
 * Shows the NFC tags fetched from a server, lets the user tick rows, and sends the unticked rows
 * back as the new list. onResume calls loadNfcList, which picks the old or new request type from
 * AppPreferences.isNewApi; on success, showNfcList fills the inner adapter. Tapping a row flips
 * that NFCModel's isCheckedDelete flag. The delete menu item builds the unticked remainder with
 * filterUnchecked, and deleteNfc posts it with SetNFCRequest. On code 1 the adapter is replaced by
 * that remainder. Views come from onCreateView and the adapter from onActivityCreated, and
 * showNfcList uses both.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.model.NFCModel;
import com.talmedex.nfc_app.service.client.IBGetNFCResponse;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.client.nfc_new_api.GetNFCRequest;
import com.talmedex.nfc_app.service.client.nfc_new_api.GetNFCResponse;
import com.talmedex.nfc_app.service.client.nfc_new_api.SetNFCRequest;
import com.talmedex.nfc_app.service.client.nfc_old_api.GetNFCOldApiRequest;
import com.talmedex.nfc_app.service.client.nfc_old_api.GetNFCOldApiResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;

public class AdminSettingNfcListFragment extends BaseProgressFragment {
    /**
     * Set as the tag on every request, and onDestroy passes the same value to the queue, so these
     * must stay equal.
     */
    private static final String TAG = AdminSettingNfcListFragment.class.getSimpleName();
    private ListView listNfc;
    /**
     * Created in onActivityCreated; its items carry the isCheckedDelete flags that the delete
     * action and hasCheckedItems read.
     */
    private NfcListAdapter adapter;
    private TextView noDataView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_nfc_list, container, false);
        listNfc = (ListView) view.findViewById(R.id.lv_list_nfc);
        noDataView = (TextView) view.findViewById(R.id.nodata);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no items, so getCount gives 0 and the list is empty until
        // showNfcList sets data.
        adapter = new NfcListAdapter(getActivity());
        listNfc.setAdapter(adapter);
        listNfc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((NFCModel) adapter.getItem(position)).isCheckedDelete = !((NFCModel) adapter.getItem(position)).isCheckedDelete;
                // The flag was changed on the shared NFCModel object itself, so redrawing lets
                // getView pick the checked or unchecked icon from it.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads with the loading indicator each time the fragment resumes, so ticks
        // made before leaving are replaced by fresh server data.
        loadNfcList(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called with TAG, the tag given to every request.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list_nfc_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_delete) {
            // filterUnchecked returns a new list even for null input. For example, 5 rows with 2
            // ticked give 3 remaining rows; 3 differs from 5, so the delete request is sent.
            final ListNFCModel remainingTags = filterUnchecked(adapter.getItems());
            if (remainingTags != null && adapter != null && adapter.getItems() != null) {
                // Equal sizes mean no row was ticked, so the user is asked to choose an item
                // instead of sending an unchanged list.
                if (remainingTags.getSize() != adapter.getItems().getSize()) {
                    deleteNfc(true, remainingTags);
                } else {
                    ToastHelper.showCenteredToast(getAdminActivity(), getString(R.string.str_choose_item_for_delete));
                }
            } else {
                // Reached when the adapter has no items, because filterUnchecked then returns an
                // empty list while getItems is null.
                ToastHelper.showCenteredToast(getAdminActivity(), getString(R.string.str_choose_item_for_delete));
            }
        }
        // The super result is returned for every item, the delete item included.
        return super.onOptionsItemSelected(item);
    }

    private void loadNfcList(boolean isShowDialog) {
        if (isShowDialog) {
            showLoading();
        }
        // The old API counts a response as a success when getCode is 1, and the new API uses
        // isSuccess. Both response types are passed to showNfcList as IBGetNFCResponse.
        if (!AppPreferences.isNewApi()) {
            GetNFCOldApiRequest request = new GetNFCOldApiRequest(getActivity(), new com.android.volley.Response.Listener<GetNFCOldApiResponse>() {
                @Override
                public void onResponse(GetNFCOldApiResponse response) {
                    // Progress is hidden before the success test, so the indicator closes for both
                    // good and rejected responses.
                    hideProgress(false);
                    if (response.getCode() == 1) {
                        showNfcList(response);
                    } else {
                        // A rejected response shows a one-button warning that only dismisses, and
                        // the rows already on screen stay as they were.
                        getAdminActivity().buildNegativeDialog(getAdminActivity(), getString(R.string.str_warning),
                                getString(R.string.str_warning_has_no_user), getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport error is only logged and the indicator hidden, with no message
                    // shown to the user.
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            // Tagging lets onDestroy cancel this request if the fragment goes away while it is
            // pending.
            request.setTag(TAG);
            RequestManager.getInstance(getActivity()).addToRequestQueue(request);
        }
        else {
            GetNFCRequest getNFCRequest = new GetNFCRequest(getActivity(), new com.android.volley.Response.Listener<GetNFCResponse>() {
                @Override
                public void onResponse(final GetNFCResponse response) {
                    hideProgress(false);
                    if (response.isSuccess()) {
                        showNfcList(response);
                    } else {
                        getAdminActivity().buildNegativeDialog(getAdminActivity(), getString(R.string.str_warning),
                                getString(R.string.str_warning_has_no_user), getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            getNFCRequest.setTag(TAG);
            RequestManager.getInstance(getActivity()).addToRequestQueue(getNFCRequest);
        }
    }

    /**
     * The request carries the rows to keep, not the ticked ones. The adapter is changed only after
     * the server answers with code 1.
     */
    public void deleteNfc(boolean isShowDialog, final ListNFCModel remainingTags) {
        if (isShowDialog) {
            showLoading();
        }
        // remainingTags is final because the success callback reuses it to redraw the adapter.
        SetNFCRequest request = new SetNFCRequest(getAdminActivity(), remainingTags, new com.android.volley.Response.Listener<BaseModelResponse>() {
            @Override
            public void onResponse(BaseModelResponse baseResponse) {
                hideProgress(false);
                // On success the adapter is swapped to remainingTags. This holds the same NFCModel
                // objects, all unticked, so the ticked rows vanish without a reload.
                if (1 == baseResponse.getCode()) {
                    updateAdapter(remainingTags);
                    ToastHelper.showCenteredToast(getAdminActivity(), getString(R.string.str_delete_success));
                }else
                    ToastHelper.showCenteredToast(getAdminActivity(), getString(R.string.str_save_fail));
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A transport failure leaves the adapter untouched, so the ticked rows stay ticked
                // for another attempt.
                hideProgress(false);
                TraceLogger.logError(TAG, volleyError.getMessage());
            }
        });
        request.setTag(TAG);
        RequestManager.getInstance(getAdminActivity()).addToRequestQueue(request);
    }

    /**
     * The cast throws ClassCastException unless the host activity is an AdminSettingNFCActivity.
     */
    private AdminSettingNFCActivity getAdminActivity() {
        return (AdminSettingNFCActivity) getActivity();
    }

    /**
     * Keeps input order and returns a fresh list; null input gives an empty list. For example,
     * rows A (ticked), B and C give [B, C].
     */
    public ListNFCModel filterUnchecked(ListNFCModel nfcList) {
        ListNFCModel filteredList = new ListNFCModel();
        if (nfcList != null) {
            for (int i = 0; i < nfcList.getSize(); i++) {
                NFCModel nfcModel = nfcList.get(i);
                if (!nfcModel.isCheckedDelete)
                    filteredList.add(nfcModel);
            }
        }
        return filteredList;
    }

    private void updateAdapter(ListNFCModel remainedItems) {
        if (adapter != null) {
            adapter.setItems(remainedItems);
            adapter.notifyDataSetChanged();
        }
    }

    public void showNfcList(IBGetNFCResponse response) {
        ListNFCModel nfcList = null;
        if (response != null) {
            nfcList = response.getData();
        }
        // A null response, null data and an empty list all count as no data.
        boolean hasData = nfcList != null && nfcList.getSize() > 0;
        listNfc.setVisibility(hasData ? View.VISIBLE : View.GONE);
        noDataView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        // With no data the adapter keeps its previous items, which are only hidden behind the
        // no-data view.
        if (hasData) {
            adapter.setItems(nfcList);
        }
    }

    /**
     * Draws each NFCModel as a name with a check icon and reuses row views through ViewHolder
     * tags.
     */
    private class NfcListAdapter extends BaseAdapter {

        private Context context;
        private ListNFCModel items;
        private LayoutInflater inflater;
        public NfcListAdapter(Context context)
        {
            this.context = context;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView can render before any data has been
            // set.
            return items == null ? 0 : items.getSize();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is just the position, so ids change when rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered, and its holder is
            // stored in the view's tag for later reuse.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.row_nfc_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            NFCModel model = items.get(position);
            holder.nameText.setText(model.name);
            // Both branches set an image, so a recycled row never keeps the icon of the model it
            // showed before.
            if (model.isCheckedDelete) {
                holder.checkIcon.setImageResource(R.drawable.icon_checked);
            } else {
                holder.checkIcon.setImageResource(R.drawable.icon_unchecked);
            }
            return convertView;
        }

        public void setItems(ListNFCModel list)
        {
            this.items = list;
            // Notifies here, so callers that also notify trigger a second redraw.
            notifyDataSetChanged();
        }

        public ListNFCModel getItems()
        {
            return this.items;
        }
        class ViewHolder
        {
            public TextView nameText;
            public ImageView checkIcon;

            public ViewHolder(View row)
            {
                nameText = (TextView) row.findViewById(R.id.tvName);
                checkIcon = (ImageView) row.findViewById(R.id.imvCheck);
            }
        }
    }

    public ListNFCModel getNfcList() {
        // Gives an empty list only before the adapter exists; after that it returns the adapter's
        // list, which is null until data is set.
        return adapter != null ? adapter.getItems() : new ListNFCModel();
    }

    /**
     * True when removing the ticked rows shrinks the list, meaning at least one row is ticked.
     * This is the same size test the delete menu uses.
     */
    public boolean hasCheckedItems() {
        return adapter.getItems() != null && adapter.getItems().getSize() >= 0
                && filterUnchecked(adapter.getItems()) != null
                && filterUnchecked(adapter.getItems()).getSize() != adapter.getItems().getSize();
    }
}
