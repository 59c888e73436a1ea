/*
 * Shows the beacons found by the base scan as a selectable list with punch-in and punch-out
 * buttons. The base class calls onBeaconsUpdated with sorted lists. This fragment then switches
 * between the list, the empty text and the buttons, picks a default selection and hands the list
 * to BeaconListAdapter. The adapter keeps one selected beacon, drawn as a checked radio button,
 * and the buttons pass that beacon to the host's PunchListener. Swipe-to-refresh restarts the
 * service and the scan.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.services.BeaconService;

import java.util.List;

public class BeaconPunchFragment extends BaseBeaconFragment {
	private PunchListener punchListener;

	private SwipeRefreshLayout refreshLayout;
	private ImageButton punchInButton;
	private BeaconListAdapter adapter;
	private TextView emptyView;
	private ImageButton punchOutButton;
	private LinearLayout punchLayout;

	private ListView beaconList;

	public static BeaconPunchFragment newInstance(Bundle bundle) {
		BeaconPunchFragment fragment = new BeaconPunchFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected void onBeaconsUpdated(List<BeaconModel> beacons, List<BeaconModel> rawBeacons) {
		// A null or empty list counts as nothing found, which also covers the lists the scan
		// timeout clears.
		boolean showList = beacons != null && beacons.size() > 0;

		//List
		beaconList.setVisibility(showList ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(showList ? View.GONE : View.VISIBLE);

		//Button
		punchLayout.setVisibility(showList ? View.VISIBLE : View.GONE);

		// setSelectedBeacon must run before setBeacons, because setBeacons refreshes rows only
		// when a selection exists. Picking the first, name-sorted beacon by default therefore also
		// makes the new list draw.
		if (!showList) {
			adapter.setSelectedBeacon(null);
		} else {
			if (adapter.getSelectedBeacon() == null) {
				adapter.setSelectedBeacon(beacons.get(0));
			}
		}
		adapter.setBeacons(beacons);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement PunchListener, which extends BeaconScanListener, so the same
		// object also satisfies the cast in the base class.
		punchListener = (PunchListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		punchListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beacon_punch, container, false);
		beaconList = (ListView) view.findViewById(R.id.lv_beacon_client);
		emptyView = (TextView) view.findViewById(R.id.nodata);
		punchLayout = (LinearLayout) view.findViewById(R.id.layout_button_punch);
		punchInButton = (ImageButton) view.findViewById(R.id.btn_punch_in);
		punchOutButton = (ImageButton) view.findViewById(R.id.btn_punch_out);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		punchInButton.setOnClickListener(clickListener);
		punchOutButton.setOnClickListener(clickListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new BeaconListAdapter(getActivity());
		beaconList.setAdapter(adapter);
		// The spinner stays on until stopRefreshing is called; this listener does not turn it off.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				BeaconService.startBeaconService(getActivity());
				startScan(true);
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_punch_in:
					// Only a null list is guarded against, so the host can receive a null beacon
					// when the user has unchecked the selected row.
					if (adapter.getBeacons() != null) {
						punchListener.onPunchIn(adapter.getSelectedBeacon());
					}
					break;
				case R.id.btn_punch_out:
					if (adapter.getBeacons() != null) {
						punchListener.onPunchOut(adapter.getSelectedBeacon());
					}
					break;
			}

		}
	};

	public void stopRefreshing() {
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	public interface PunchListener extends BeaconScanListener {
		void onPunchIn(BeaconModel beacon);

		void onPunchOut(BeaconModel beacon);
	}


	private static class BeaconListAdapter extends BaseAdapter {

		private Context context;
		private List<BeaconModel> beacons;
		private BeaconModel selectedBeacon;

		private BeaconListAdapter(Context context) {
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
			// Ids are plain positions; selection is tracked through field comparisons, not ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BeaconViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_beacon_item, parent, false);
				holder = new BeaconViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (BeaconViewHolder) convertView.getTag();
			}
			final BeaconModel beacon = beacons.get(position);

			String text;
			// Uses the set name and falls back to the default name when the set name is null or
			// empty.
			if (TextUtils.isEmpty(beacon.getName_set())) {
				text = String.format(context.getString(R.string.title_beacon_name), String.valueOf(beacon.getName_default()));
			} else {
				text = String.format(context.getString(R.string.title_beacon_name), String.valueOf(beacon.getName_set()));
			}

			holder.nameView.setText(text);

			// A row counts as selected when its default name, major and minor all equal the
			// selected beacon's. Comparing fields instead of references keeps the selection across
			// new lists made of new objects.
			if (selectedBeacon != null && selectedBeacon.getName_default().equals(beacon.getName_default())
					&& selectedBeacon.getMajor().equals(beacon.getMajor())
					&& selectedBeacon.getMinor().equals(beacon.getMinor())) {
				holder.radioButton.setChecked(true);
				beacon.setSelected(true);

			} else {
				holder.radioButton.setChecked(false);
				beacon.setSelected(false);
			}

			// A tap flips the row's flag, and toggleSelection then makes that row the only
			// selection or clears it. The refresh redraws every row, so any radio button that was
			// checked before is unchecked.
			holder.radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					beacon.setSelected(!beacon.isSelected());
					toggleSelection(beacon);
					notifyDataSetChanged();

				}
			});

			String distance = beacon.getDisplayRange() + " meter(s)";
			holder.distanceView.setText(String.format(context.getString(R.string.title_beacon_distance), distance));

			return convertView;

		}

		private void setBeacons(List<BeaconModel> beacons) {
			this.beacons = beacons;
			// The selection survives only if the new list holds a beacon with the same minor and
			// default name. Example: the selected beacon is minor 7 named B1 and the new list
			// holds only minor 8, so the selection is cleared and no row is checked until the next
			// update picks the first beacon again.
			if (selectedBeacon != null && beacons != null) {
				boolean needCheck = false;
				for (BeaconModel b : beacons) {
					if (selectedBeacon.getMinor().equals(b.getMinor())) {
						if (selectedBeacon.getName_default().equals(b.getName_default())) {
							needCheck = true;
							break;
						}
					}
				}
				if (needCheck) {
					notifyDataSetChanged();
				} else {
					selectedBeacon = null;
					notifyDataSetChanged();
				}
			}
		}

		private void setSelectedBeacon(BeaconModel beacon) {
			this.selectedBeacon = beacon;
		}

		private BeaconModel getSelectedBeacon() {
			return selectedBeacon;
		}

		public List<BeaconModel> getBeacons() {
			return beacons;
		}


		private void toggleSelection(BeaconModel beacon) {
			if (beacon.isSelected()) {
				setSelectedBeacon(beacon);
			} else {
				setSelectedBeacon(null);
			}
			notifyDataSetChanged();
		}


		static class BeaconViewHolder {
			TextView nameView, distanceView;
			RadioButton radioButton;

			BeaconViewHolder(View view) {
				this.nameView = (TextView) view.findViewById(R.id.tv_beacon_name);
				this.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
				this.distanceView = (TextView) view.findViewById(R.id.tv_distance);

			}
		}
	}
}
