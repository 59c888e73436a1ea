/*
 * Shows the administrator settings menu as a list and passes each tap on to the host activity. The
 * host must implement OnSettingsActionListener, because onAttach casts it and onItemClick calls
 * it. onActivityCreated builds SettingsAdapter, which reads the menu labels from a string-array
 * resource, pairs them with fixed ids 1 to 5, and filters them by package and API mode.
 * onItemClick switches on the row's id rather than its position, so removed rows do not change
 * which action a tap triggers.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.MenuItemModel;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.NfcHelper;

import java.util.Vector;

public class AdminSettingFragment extends BaseProgressFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private SettingsAdapter settingsAdapter;
	private OnSettingsActionListener actionListener;

	public static AdminSettingFragment newInstance(Bundle bundle) {
		AdminSettingFragment fragment = new AdminSettingFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// OnSettingsActionListener. onDetach clears the reference, so taps after detaching do
		// nothing.
		actionListener = (OnSettingsActionListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		actionListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_setting, container, false);
		listView = (ListView) view.findViewById(R.id.lv_setting);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loadItems appends to the vector and never clears it, so it must run only once for each
		// adapter or rows are duplicated.
		settingsAdapter = new SettingsAdapter(getActivity());
		settingsAdapter.loadItems();
		listView.setAdapter(settingsAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Example: outside the official package on the old API, the rows carry ids 2, 3 and 5.
		// Tapping position 2 yields id 5 and calls onAccessSelected.
		switch ((int) listView.getAdapter().getItemId(position)) {
		case 1:
			if(actionListener != null) {
				actionListener.onNfcSelected();
			}
			break;
		case 2:
			if (actionListener != null) {
				actionListener.onGpsSelected();
			}
			break;
		case 3:
			if(actionListener != null) {
				actionListener.onWifiSelected();
			}
			break;
		case 4:
			if(actionListener != null) {
				actionListener.onBeaconSelected();
			}
			break;
		case 5:
			if(actionListener != null) {
				actionListener.onAccessSelected();
			}
			break;

		}
	}

	class SettingsAdapter extends BaseAdapter {
		private Context context;
		private Vector<MenuItemModel> items;

		public SettingsAdapter(Context context) {
			super();
			this.context = context;
			items = new Vector<>();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			MenuItemModel item = items.get(position);
			// A null entry maps to id 0, which matches no case in onItemClick, so tapping it does
			// nothing.
			return item == null ? 0L : item.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when the ListView has none to reuse, and the ViewHolder
			// kept in its tag avoids repeating findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_list_settings,
						parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MenuItemModel item = items.get(position);
			holder.title.setText(item.getName());
			return convertView;
		}

		public void loadItems() {
			String[] stringArray = context.getResources().getStringArray(
					R.array.list_item_settings);

			// Labels and ids are paired by index, so the order of the string array decides which
			// label carries which id.
			int[] idArray =   new int[]{1, 2, 3, 4, 5};

			// Drop the first entry
			if(!NfcHelper.isOfficialPackage(getActivity())){
				String [] strArray = new String[stringArray.length - 1 ];
				int j = 0;
				int[] anIdArray =new int[stringArray.length - 1];
				// Copies the entries from index 1 onwards, so a five-entry array becomes ids 2 to
				// 5 in slots 0 to 3.
				for (int i = 1; i < stringArray.length; i++) {
					anIdArray[j] = idArray[i];
					strArray[j++] = stringArray[i];
				}
				stringArray = strArray;
				idArray = anIdArray;

			}

			// The entry with id 4 is only offered on the new API
			if(!AppPreferences.isNewApi()){
				String [] strArray = new String[stringArray.length -1 ];
				int[] anIdArray =new int[stringArray.length -1];
				int j = 0;
				// Copies every entry except id 4 and keeps their order, so ids 2, 3, 4, 5 become
				// 2, 3, 5. The new arrays are one shorter, which expects exactly one entry with id
				// 4.
				for(int i = 0; i < stringArray.length ; i ++){

					if(idArray[i] != 4) {
						anIdArray[j] = idArray[i];
						strArray[j++] = stringArray[i];
					}
				}
				stringArray = strArray;
				idArray = anIdArray;
			}


			// Both arrays now have the same length, so each remaining label is stored with its own
			// id.
			for (int i = 0; i <  stringArray.length; i++) {
				MenuItemModel item = new MenuItemModel(idArray[i],
						stringArray[i]);

				items.add(item);
			}

		}

		class ViewHolder {
			public TextView title;

			public ViewHolder(View itemView) {
				title = (TextView) itemView
						.findViewById(R.id.text_item_settings);
			}
		}
	}

	public interface OnSettingsActionListener {
		void onNfcSelected();
		void onWifiSelected();
		void onGpsSelected();
		void onBeaconSelected();
		void onAccessSelected();
	}
}
