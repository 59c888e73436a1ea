/*
 * Binds a ListHistoryModel of PunchHistory records to rows inflated from row_history for an
 * AdapterView. The list shows no rows until setHistory installs a model and calls
 * notifyDataSetChanged, which makes the view call getCount and getView again. Each row's child
 * views are looked up once, kept in a HistoryViewHolder stored as the row's tag, and reused when
 * the view hands back a recycled row.
 */
package com.talmedex.nfc_app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.model.PunchHistory;

public class HistoryListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until setHistory is called; the model is held by reference and the adapter never
     * changes it.
     */
    private ListHistoryModel history;

    public HistoryListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null model counts as zero rows, so the view asks for no items or rows before
        // setHistory runs.
        return history == null ? 0 : history.getSize();
    }

    @Override
    public Object getItem(int position) {
        // Called only for positions below getCount, which is zero while history is null.
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids describe where a row sits, not which record it holds, and
        // change when a new model is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder viewHolder;
        if (convertView == null) {
            // "layout_inflater" is the name of the layout inflater system service; attachToRoot is
            // false because the AdapterView adds the row itself.
            convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.row_history, parent, false);
            viewHolder = new HistoryViewHolder(convertView);
            // The holder goes in the tag so a recycled row takes the else branch and skips the
            // findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        PunchHistory model = history.get(position);
        // Date and time are joined with one space: date "D" and time "T" give "D T".
        viewHolder.dateTimeView.setText(String.format("%s %s", model.get_date_punch(), model.get_time_punch()));
        // Example: type "IN", title "Office" and domain "hq" give "[IN] Office (hq)".
        viewHolder.titleView.setText("[" + model.get_type_punch() + "] " + model.get_title() + " (" + model.get_domain() + ")");
        viewHolder.statusView.setText(model.get_status());
        viewHolder.methodView.setText(model.get_punch_method());
        // A missing mode gets the same punched-in icon as "startTime".
        if(model.get_punch_mode() == null ){
            viewHolder.iconView.setBackgroundResource(R.drawable.ic_punchedin);
        }
        else{
            // A mode not listed here shows no icon, not the icon a recycled row had before.
            switch (model.get_punch_mode()){
                case "startTime":
                    viewHolder.iconView.setBackgroundResource(R.drawable.ic_punchedin);
                    break;
                case "endTime":
                    viewHolder.iconView.setBackgroundResource(R.drawable.ic_punchedout);
                    break;
                case "in":
                    viewHolder.iconView.setBackgroundResource(R.drawable.icon_enter_history);
                    break;
                case "out":
                    viewHolder.iconView.setBackgroundResource(R.drawable.icon_leave_history);
                    break;
                case "punch":
                    viewHolder.iconView.setBackgroundResource(R.drawable.punch_ic_noti);
                    break;
                default:
                    // Resource 0 clears the background, so a recycled row does not keep the icon
                    // it had before.
                    viewHolder.iconView.setBackgroundResource(0);
                    break;
            }
        }
        return convertView;
    }

    public void setHistory(ListHistoryModel historyResponse) {
        // The caller's model is kept as is; later changes to it show only after another
        // notifyDataSetChanged.
        history = historyResponse;
        notifyDataSetChanged();
    }

    public ListHistoryModel getHistory() {
        return history;
    }

    /**
     * Caches the five views of one row_history row so getView can fill them without searching the
     * layout again.
     */
    class HistoryViewHolder {
        public TextView dateTimeView;
        public TextView methodView;
        public TextView titleView;
        public ImageView iconView;
        public TextView statusView;

        public HistoryViewHolder(View rootView) {
            dateTimeView = (TextView) rootView.findViewById(R.id.tvDateTime);
            titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            statusView = (TextView) rootView.findViewById(R.id.tvStatus);
            iconView = (ImageView) rootView.findViewById(R.id.img_in_out);
            methodView = (TextView) rootView.findViewById(R.id.tvMethod);
        }
    }
}
