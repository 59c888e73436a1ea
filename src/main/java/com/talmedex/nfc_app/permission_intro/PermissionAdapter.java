/*
 * Fills an expandable list with one group per PermissionModel and one child under each group. A
 * group row shows the permission name, its icon and an indicator whose selected state follows
 * expansion, and the child row shows the description. setPermissions swaps in the data and
 * refreshes the list; until it is called, the list has no groups.
 */
package com.talmedex.nfc_app.permission_intro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.permission_intro.model.PermissionModel;

import java.util.List;

public class PermissionAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<PermissionModel> permissions;
    public PermissionAdapter(Context context) {
        this.context = context;
    }

    public void setPermissions(List<PermissionModel> permissions) {
        this.permissions = permissions;
        notifyDataSetChanged();
    }
    @Override
    public int getGroupCount() {
        // Returns 0 when no list has been set, so the adapter can be attached to a view before
        // setPermissions is called.
        return permissions == null ? 0 : permissions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, its description, so getChild ignores childPosition.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return permissions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return permissions.get(groupPosition).getDesc();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // Inflates and builds a holder only for a new row; a recycled row reuses the holder stored
        // in its tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_group_permission_intro, null);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        PermissionModel data = permissions.get(groupPosition);
        holder.nameView.setText(data.getName());
        holder.iconView.setImageResource(data.getIconRes());
        // Marks the indicator as selected while the group is expanded, so a state-based drawable
        // can show the open or closed state.
        holder.indicatorView.setSelected(isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_child_per_intro, null);
        }
        // Child rows keep no holder, so the text view is looked up on every bind.
        TextView textListChild = (TextView) convertView
                .findViewById(R.id.tvListItem);
        textListChild.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected; they only show the description text.
        return false;
    }
    /**
     * Caches the three views of a group row once, when the row is first inflated.
     */
    static class GroupViewHolder {
        ImageView iconView;
        ImageView indicatorView;
        TextView nameView;

        public GroupViewHolder(View convertView) {
            iconView = (ImageView) convertView.findViewById(R.id.icon);
            indicatorView = (ImageView) convertView.findViewById(R.id.ivGroupIndicator);
            nameView = (TextView) convertView.findViewById(R.id.tvNamePermission);
        }
    }

}
