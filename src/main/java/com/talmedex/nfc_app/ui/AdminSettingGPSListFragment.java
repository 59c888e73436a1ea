/*
 * Lists the saved GPS points with a checkbox per row, a search box that filters by name and a
 * delete action. The host must be an AdminSettingGPSActivity implementing GpsListListener: it is
 * asked to fetch the list once the activity is created, pushes results back through updateList,
 * and receives row clicks and the checked points to delete. Checked state is stored on each
 * GPSModel, so it survives filtering and is what the delete action reads.
 */
package com.talmedex.nfc_app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListGPSModel;
import com.talmedex.nfc_app.service.client.IBGetListGpsResponse;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.UiHelper;

public class AdminSettingGPSListFragment extends BaseProgressFragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	private GpsListListener listener;
	private ListView listView;
	private TextView noDataView;
	private GpsListAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement GpsListListener fails here with ClassCastException;
		// cleared on detach so clicks and deletes are then ignored.
		listener = (GpsListListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting_gps_list, container, false);
		listView = (ListView) view.findViewById(R.id.lv_list_gps);
		noDataView = (TextView)view.findViewById(R.id.nodata);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is built once the activity exists; fetchGpsList(true) later fills it through
		// updateList.
		adapter = new GpsListAdapter(getSettingActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		getSettingActivity().fetchGpsList(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_list_gps_setting, menu);


		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// The search view is created in code and set as the item's action view, so each keystroke
		// reaches onQueryTextChange.
		SearchView searchView  = new SearchView(getActivity());
		searchView.setOnQueryTextListener(this);
		searchItem.setActionView(searchView);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Only hides the keyboard; returning false lets the search view handle the submit as it
		// normally would.
		UiHelper.hideKeyboard(getActivity(),getSettingActivity().getCurrentFocus());
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering runs through the adapter's Filter and the result is published back to the
		// list.
		adapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// handle item selection
		switch (id) {
			case R.id.menu_delete:

				// Reads the visible items, so with a filter active only checked points that match
				// it are sent for deletion.
				ListGPSModel  checkedItems = getCheckedItems(adapter.getItems());
				if (checkedItems != null && checkedItems.getSize() > 0) {
					if (listener != null) {
						listener.onGpsItemsDelete(checkedItems);
					}
				} else {
					ToastHelper.showCenteredToast(getSettingActivity(), getString(R.string.str_choose_item_for_delete));
				}

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void updateList(IBGetListGpsResponse response) {
		ListGPSModel list = null;
		if (response != null) {
			list = response.getRows();
		}
		// A null response, null rows or zero rows hides the list and shows the no-data text; the
		// adapter's items are then left as they were.
		boolean isNotEmpty = list != null && list.getSize() > 0;

		listView.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);
		noDataView.setVisibility(isNotEmpty ? View.GONE : View.VISIBLE);

		if (isNotEmpty) {
			adapter.setItems(list);
		}
	}

	/**
	 * Returns the filtered list, or null before onActivityCreated has created the adapter.
	 */
	public ListGPSModel getAdapterItems() {
		if (adapter != null) {
			return adapter.getItems();
		}
		return null;
	}

	public void refreshList() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private ListGPSModel getCheckedItems(ListGPSModel list) {
		ListGPSModel items = new ListGPSModel() ;
		if(list != null) {
			for(int i =0 ; i < list.getSize();i++) {
				GPSModel item = list.get(i);
				if(item.isChecked == true) {
					items.add(item);
				}
			}
		}
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position indexes the visible list, matching the filtered rows on screen.
		GPSModel selected = adapter.getItems().get(position);

		if (listener != null) {
			listener.onGpsItemClick(selected);
		}
	}

	class GpsListAdapter extends BaseAdapter implements Filterable {

		private Context context;
		/**
		 * Current filter result; starts equal to allItems.
		 */
		private ListGPSModel visibleItems;
		/**
		 * Full unfiltered list that every filter pass searches.
		 */
		private ListGPSModel allItems;
		private GpsFilter gpsFilter;

		public void setItems(ListGPSModel list) {
			allItems = list;
			// Both lists point to the new data, so an active search text no longer applies until
			// the query changes again.
			visibleItems = list;
			notifyDataSetChanged(); // refresh the UI with the new list
		}

		public ListGPSModel getItems() {
			return visibleItems;
		}

		@Override
		public Filter getFilter() {
			if (gpsFilter == null) {
				gpsFilter = new GpsFilter();
			}

			return gpsFilter;
		}

		private class GpsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// Case-insensitive substring match, e.g. "gate" keeps "North Gate"; an empty or
				// null query restores the full list.
				if (constraint != null && constraint.length() > 0) {
					ListGPSModel filteredItems = new ListGPSModel();
					for (int i = 0; i < allItems.getSize(); i++) {
						GPSModel item = allItems.get(i);
						if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
							filteredItems.add(item);
						}
					}

					filterResults.count = filteredItems.getSize();
					filterResults.values = filteredItems;
				} else {
					filterResults.count = allItems.getSize();
					filterResults.values = allItems;
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Swaps in the filtered list and redraws, so getCount and getItem follow the
				// filter.
				visibleItems = (ListGPSModel) results.values;
				notifyDataSetChanged();
			}

		}

		public GpsListAdapter(final Context context) {
			this.context = context;
			getFilter(); // initializes gpsFilter
		}

		@Override
		public int getCount() {
			return visibleItems == null ? 0 : visibleItems.getSize();
		}

		@Override
		public Object getItem(int i) {
			return visibleItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			final ViewHolder holder;
			// Rows are recycled; a ViewHolder is attached once per inflated row to avoid repeated
			// lookups.
			if (view == null) {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.row_gps_setting_list, viewGroup, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final GPSModel gpsModel = (GPSModel) getItem(i);
			holder.title.setText(gpsModel.getName());

			if (gpsModel.isChecked) {
				holder.checkIcon.setImageResource(R.drawable.icon_checked);
			} else {
				holder.checkIcon.setImageResource(R.drawable.icon_unchecked);
			}
			// Rebound on every call because a recycled row may belong to a different item;
			// toggling flips the model's flag and redraws so the icon updates.
			holder.checkArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					gpsModel.isChecked = !gpsModel.isChecked;
					notifyDataSetChanged();
				}
			});

			return view;
		}


		class ViewHolder {
			public TextView title;
			public ImageView checkIcon;
			public RelativeLayout checkArea;

			public ViewHolder(View view) {
				title = (TextView) view.findViewById(R.id.tv_gps_setting);
				checkIcon = (ImageView) view.findViewById(R.id.imvGpsCheck);
				checkArea = (RelativeLayout) view.findViewById(R.id.reGpsCheck);
			}
		}
	}

	private AdminSettingGPSActivity getSettingActivity() {
		return (AdminSettingGPSActivity) getActivity();
	}

	public interface GpsListListener {
		void onGpsItemClick(GPSModel selectedGps);

		void onGpsItemsDelete(ListGPSModel  checkedItems);
	}

}
