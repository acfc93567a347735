/*
 * Binds ScheduleList's header and child row models to a ListView, inflating the header layout for
 * headers and the child layout for setback rows. It keeps the same ArrayList the activity built,
 * so setItem replaces entries in that shared list, and the caller notifies the adapter afterwards
 * to redraw.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;

public class ScheduleListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ScheduleList.ListItem> listItemArrayList;

    public ScheduleListAdapter(Context context, ArrayList<ScheduleList.ListItem> listItemArrayList) {
        this.context = context;
        this.listItemArrayList = listItemArrayList;
    }

    /**
     * The view only changes after the caller calls notifyDataSetChanged.
     */
    public void setItem(Integer indexInList, ScheduleList.ListItem listItem) {
        this.listItemArrayList.set(indexInList, listItem);


    }

    // One view type per row so rows are never recycled between headers and children
    @Override
    public int getViewTypeCount() {
        // Math.max keeps at least one type for an empty list, since ListView rejects a count below
        // one.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own type, so any convertView handed back was built for this same
        // position and already has the right layout.
        return position;
    }


    @Override
    public int getCount() {
        return listItemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return listItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder {
        TextView tvTime;
        TextView tvTemperature;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        final ViewHolder holder;
        // Fill the holder and set the tag
        if (rowView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Header rows get no temperature view, so holder.tvTemperature stays null for them.
            if (listItemArrayList.get(position).isHeader()) {
                rowView = inflater.inflate(R.layout.listview_header, null, true);
                holder.tvTime = rowView.findViewById(R.id.textview_header);
            } else {
                rowView = inflater.inflate(R.layout.list_view_child, null, true);
                holder.tvTime = rowView.findViewById(R.id.textviewTime);
                holder.tvTemperature = rowView.findViewById(R.id.textviewTemperature);
            }
            // store the holder with the view.

            rowView.setTag(holder);

        } else {
            // re-use
            holder = (ViewHolder) convertView.getTag();
        }

        // A null time marks a header, which shows only its name; child rows fill both text views.
        if (listItemArrayList.get(position).getTime() == null) {
            holder.tvTime.setText(listItemArrayList.get(position).getName());

        } else {
            holder.tvTime.setText(listItemArrayList.get(position).getTime());
            holder.tvTemperature.setText(listItemArrayList.get(position).getTemperature());
        }
        return rowView;
    }
}
