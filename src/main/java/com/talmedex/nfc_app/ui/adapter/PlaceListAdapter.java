/*
 * Shows the names of a list of GPSModel places, one item_place row each. The list is given once to
 * the constructor, and a null list shows as empty. Each row's TextView is found once and kept in a
 * PlaceViewHolder stored as the row's tag, so recycled rows reuse it.
 */
package com.talmedex.nfc_app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.GPSModel;

import java.util.List;

public class PlaceListAdapter extends BaseAdapter {
    private Context context;
    private List<GPSModel> places;

    public PlaceListAdapter(Context context, List<GPSModel> places) {
        this.context = context;
        // The caller's list is held by reference, so changes to it appear after
        // notifyDataSetChanged is called on this adapter.
        this.places = places;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getItem and getView are not asked for positions.
        return places == null ? 0 : places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceViewHolder viewHolder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.item_place, parent, false);
            viewHolder = new PlaceViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaceViewHolder) convertView.getTag();
        }
        // Only the place name is shown; other GPSModel fields are not used here.
        viewHolder.nameView.setText(places.get(position).getName());
        return convertView;
    }

    class PlaceViewHolder {
        public TextView nameView;

        public PlaceViewHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.tv_name_place);
        }
    }
}
