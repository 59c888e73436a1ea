/*
 * Shows the beacons of the last saved domain as a list of checkable rows and lets the user delete
 * the checked ones. loadBeacons fetches the list from one of two server APIs, chosen by a stored
 * preference, fills the inner adapter and replaces the beacons kept in the local PunchHistoryDao
 * store with the result. A delete run sends one request at a time: deleteBeacons takes the head of
 * the list, and reportDeleteResult either chains the next call or, at the end or on the first
 * failure, shows a summary toast and reloads. All requests carry one tag per fragment so onDestroy
 * can cancel them, and the loading flag keeps two list loads from overlapping.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconListResponse;
import com.talmedex.nfc_app.service.client.beacon_new_api.DeleteBeaconRequest;
import com.talmedex.nfc_app.service.client.beacon_new_api.DeleteBeaconResponse;
import com.talmedex.nfc_app.service.client.beacon_new_api.GetListBeaconRequest;
import com.talmedex.nfc_app.service.client.beacon_old_api.BeaconListOldApiResponse;
import com.talmedex.nfc_app.service.client.beacon_old_api.GetListBeaconOldApiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.talmedex.nfc_app.utils.ToastHelper;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * The selection shown by the check icons lives on each BeaconModel, not in the fragment, so the
 * adapter's rows and the delete menu read the same state.
 */
public class AdminBeaconListFragment extends BaseProgressFragment {
	private ListView listView;
	private BeaconListAdapter adapter;
	/**
	 * Random for each instance and set in onCreate; every list and delete request is tagged with
	 * it, so cancelAll in onDestroy reaches only this fragment's requests.
	 */
	private String requestTag;
    /**
     * True from the start of a list request until its response or error handler runs; while it is
     * true, further loadBeacons calls return at once. onDestroy and clearLoading also reset it.
     */
    private boolean loading;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_beacon_list_setting, container, false);
		listView = (ListView) view.findViewById(R.id.lv_list_beacon);
        emptyView = (TextView) view.findViewById(R.id.nodata);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		return view;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestTag = UUID.randomUUID().toString();
        // Without this the fragment's onCreateOptionsMenu is not called, so the delete menu item
        // never appears.
        setHasOptionsMenu(true);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created only once per fragment instance, so a recreated view reuses the same adapter and
		// its list.
		if (adapter == null) {
			adapter = new BeaconListAdapter(getActivity());
		}		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
				// Flipping the flag on the model and redrawing is the whole selection step;
				// getView picks the checked or unchecked icon from that flag.
				BeaconModel beacon = (BeaconModel) adapter.getItem(position);
				beacon.setSelected(!beacon.isSelected());
				adapter.notifyDataSetChanged();
			}
		});

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No full-screen loader here, because the swipe spinner already shows that a load
                // is in progress.
                loadBeacons(false);
            }
        });

		// The load only queues a request, so the adapter is attached to the list before any
		// response reaches setBeacons.
		loadBeacons(true);
		listView.setAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Null means no list has been loaded, and the tap does nothing; an empty list
                // means nothing is checked, and a hint toast is shown instead.
                List<BeaconModel> selectedBeacons = adapter.getSelectedBeacons();
                if (selectedBeacons != null) {
                    if (selectedBeacons.size() > 0) {
                        // A fresh Vector collects failures. The selected list is also a new
                        // Vector, so deleteBeacons can remove items from it without touching the
                        // adapter's list.
                        deleteBeacons(true, selectedBeacons, new Vector<BeaconModel>());
                    } else {
                        ToastHelper.showCenteredToast(getActivity(), getString(R.string.str_choose_item_for_delete));
                    }
                }
                default:
                    return super.onOptionsItemSelected(item);
        }

    }

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // Supplies the menu_delete item handled in onOptionsItemSelected.
	    inflater.inflate(R.menu.menu_list_beacon_setting, menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Cancels this fragment's pending requests, so no answer arrives after it is gone, hides
        // any progress still showing and clears the load guard.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
        hideProgress(false);
		loading = false;
	}


    /**
     * Precondition: beacons is not empty, because remove(0) takes its head. The list is consumed
     * in place, one beacon per call, and only the first call of a run shows the loader. Example:
     * with A, B and C selected, this call sends A's delete and leaves B and C for
     * reportDeleteResult to chain.
     */
    private void deleteBeacons(boolean showLoader, final List<BeaconModel> beacons, final List<BeaconModel> failBeacons) {

        if (showLoader) {
            showLoading();
        }

        final BeaconModel beacon = beacons.remove(0);

        final DeleteBeaconRequest request = new DeleteBeaconRequest(getActivity(), beacon,
                new Response.Listener<DeleteBeaconResponse>() {

                    @Override
                    public void onResponse(DeleteBeaconResponse response) {
                        if (response.isSuccess()) {
                            reportDeleteResult(true, beacons, failBeacons);
                        } else {
                            // A reply that reports failure is handled the same way as a network
                            // error.
                            failBeacons.add(beacon);
                            reportDeleteResult(false, beacons, failBeacons);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failBeacons.add(beacon);
                        reportDeleteResult(false, beacons, failBeacons);
                    }
                });
        // The tag lets onDestroy cancel a delete that is still pending.
        request.setTag(requestTag);

        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

	public void loadBeacons(boolean showLoader) {
        // Without network or a domain it returns early and hides the progress that a delete run
        // leaves to this reload; a load already running hides it when it ends.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            hideProgress(false);
            return;
        }

        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // check domain
        String lastDomain = AppPreferences.getLastDomain();
        if (TextUtils.isEmpty(lastDomain)) {
            swipeRefresh.setRefreshing(false);
            hideProgress(false);
            return;
        }

        loading = true;
        if (showLoader) {
            showLoading();
        }

        // The preference picks which server API and response type to use. Both branches handle the
        // result the same way, except that only the old-API error handler shows a toast.
        if (AppPreferences.isNewApi()) {
            GetListBeaconRequest getListBeaconRequest = new GetListBeaconRequest(getActivity(),
                    new Response.Listener<BeaconListResponse>() {

                        @Override
                        public void onResponse(final BeaconListResponse response) {
                            Log.d("AdminSettiBeacListFrag", "getListBeaconRequest onResponse");
                            List<BeaconModel> beacons = null;
                            // A null response leaves beacons null, which the adapter shows as zero
                            // rows, so the empty view is made visible.
                            if (response != null) {
                                beacons = response.getListBeacon();
                            }
                            adapter.setBeacons(beacons);

                            if (beacons != null && beacons.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            //keep beacon id to app
                            PunchHistoryDao.getInstance().deleteAllBeacon(getContext());
                            // This runs only after the clear above, so the local store ends up
                            // holding just this response's list rather than a merge with older
                            // entries.
                            PunchHistoryDao.getInstance().addBeaconRegHistoryList(getContext(), beacons);

                            // Clearing the guard lets the next swipe, refresh or post-delete
                            // reload run.
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            hideProgress(false);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("AdminSettiBeacListFrag", "getListBeaconRequest onErrorResponse");
                    swipeRefresh.setRefreshing(false);
                    loading = false;
                    hideProgress(false);
                }
            });

            getListBeaconRequest.setTag(requestTag);
            RequestManager.getInstance(getActivity()).addToRequestQueue(getListBeaconRequest);
        } else {
            // Same flow as the new-API branch, using the old-API request and response types.
            final GetListBeaconOldApiRequest getListBeaconRequest = new GetListBeaconOldApiRequest(getActivity(),
                    false,
                    new Response.Listener<BeaconListOldApiResponse>() {

                        @Override
                        public void onResponse(final BeaconListOldApiResponse response) {
                            Log.d("AdminSettiBeacListFrag", "getListBeaconRequest onResponse");
                            List<BeaconModel> beacons = null;
                            if (response != null) {
                                beacons = response.getListBeacon();
                            }
                            adapter.setBeacons(beacons);

                            if (beacons != null && beacons.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            //keep beacon id to user device
                            PunchHistoryDao.getInstance().deleteAllBeacon(getContext());
                            PunchHistoryDao.getInstance().addBeaconRegHistoryList(getContext(), beacons);

                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            hideProgress(false);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("AdminSettiBeacListFrag", "getListBeaconRequest onErrorResponse");
                    // Only this branch tells the user about the failure, using the Volley error's
                    // message.
                    Toast.makeText(getActivity(), "Error "+error.getMessage(), Toast.LENGTH_SHORT).show();
                    swipeRefresh.setRefreshing(false);
                    loading = false;
                    hideProgress(false);
                }
            });

            getListBeaconRequest.setTag(requestTag);
            RequestManager.getInstance(getActivity()).addToRequestQueue(getListBeaconRequest);
        }
	}

	/**
	 * Called after each delete reply. On success it chains the next delete, or at the end shows
	 * the result and reloads. On a failure it stops the run, so the beacons not yet sent are
	 * reported as failed too.
	 */
	private void reportDeleteResult(boolean success, final List<BeaconModel> beacons, final List<BeaconModel> failBeacons) {
        if (success) {
            if (beacons.size() > 0) {
                deleteBeacons(false, beacons, failBeacons);
            } else {
                if (failBeacons.size() <= 0) {
                    // success all, show message
                    String message = getString(R.string.str_delete_success);
                    ToastHelper.showCenteredToast(getActivity(), message);
                } else {
                    // list failed beacons
                    int limit = ((failBeacons.size() > 5) ? 5 : failBeacons.size());
                    StringBuilder nameBeaconsString = new StringBuilder();
                    for (int i = 0; i < limit; i++) {
                        nameBeaconsString.append(failBeacons.get(i).getName_set());
                        nameBeaconsString.append(", ");
                    }
                    if (failBeacons.size() > limit) {
                        nameBeaconsString.append("... ");
                    }
                    nameBeaconsString.append(getString(R.string.str_save_fail));
                    ToastHelper.showCenteredToast(getActivity(), nameBeaconsString.toString());
                }
                // The reload (its response or error handler, or its early return) hides the
                // progress shown by deleteBeacons, since this method never hides it.
                loadBeacons(false);
            }
        } else {
            failBeacons.addAll(beacons);
            // Example: A succeeds, then B fails with C still queued; failBeacons becomes B, C and
            // the toast reads "B, C, " followed by the delete-fail text. With seven failures only
            // the first five names are listed, followed by "... ".
            int limit = ((failBeacons.size() > 5) ? 5 : failBeacons.size());
            StringBuilder nameBeaconsString = new StringBuilder();
            for (int i = 0; i < limit; i++) {
                nameBeaconsString.append(failBeacons.get(i).getName_set());
                nameBeaconsString.append(", ");
            }
            if (failBeacons.size() > limit) {
                nameBeaconsString.append("... ");
            }
            nameBeaconsString.append(getString(R.string.str_delete_fail));
            ToastHelper.showCenteredToast(getActivity(), nameBeaconsString.toString());
            // Reloads so the list reflects whatever was deleted before the failure; that reload
            // also hides the loader the delete run showed.
            loadBeacons(false);
        }
    }

	/**
	 * Holds the very list passed to setBeacons, not a copy, so any change to that list shows after
	 * the next notifyDataSetChanged.
	 */
	private class BeaconListAdapter extends BaseAdapter {

		private Context context;
		private List<BeaconModel> beacons;

		public BeaconListAdapter(Context c) {
			this.context = c;
		}

		@Override
		public int getCount() {
			// A null list, either before the first load or after a null response, counts as zero
			// rows.
			return beacons == null ? 0 : beacons.size();
		}

		@Override
		public Object getItem(int position) {
			return beacons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id; the click handler here ignores the id anyway.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when none is recycled; the ViewHolder stored as the view's
			// tag saves the findViewById lookups when a row is reused.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.row_beacon_item,
						parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// setting data
			BeaconModel beacon = beacons.get(position);
			holder.nameText.setText(beacon.getName_set());
			// Both branches set an icon, so a recycled row never keeps the check state of the row
			// it showed before.
			if (beacon.isSelected()) {
				holder.checkImage.setImageResource(R.drawable.icon_checked);
			} else {
				holder.checkImage.setImageResource(R.drawable.icon_unchecked);
			}

			return convertView;
		}

		public void setBeacons(List<BeaconModel> beacons) {
			this.beacons = beacons; 
			notifyDataSetChanged();
		}

		/**
		 * Returns a new Vector of the checked beacons, which is empty if none are checked, or null
		 * when no list is loaded; the menu handler relies on that difference.
		 */
		public List<BeaconModel> getSelectedBeacons() {
            List<BeaconModel> selectedBeacons = new Vector<BeaconModel>();
            if (beacons != null) {
                for (BeaconModel beacon : beacons) {
                    if (beacon.isSelected()) {
                        selectedBeacons.add(beacon);
                    }
                }
                return selectedBeacons;
            }
            return null;
        }

		class ViewHolder {
			public TextView nameText;
			public ImageView checkImage;

			public ViewHolder(View theView) {
				nameText = (TextView) theView.findViewById(R.id.tvName);
				checkImage = (ImageView) theView.findViewById(R.id.imvCheck);
			}
		}
	}

    /**
     * Public entry point that reloads with the full loader shown.
     */
    public void refresh() {
        loadBeacons(true);
    }
    
    /**
     * Resets the guard so that a following loadBeacons call is not skipped as already running.
     */
    public void clearLoading() {
    	loading = false;
    }

}
