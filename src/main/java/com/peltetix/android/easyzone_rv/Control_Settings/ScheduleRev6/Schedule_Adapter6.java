/*
 * Feeds a list view with schedule rows from one shared list in which header entries and timed
 * entries are mixed. For each entry, getView inflates a header or item layout, caches its views in
 * a ViewHolder stored as the row tag, then fills in the text and a mode icon. A flag set through
 * setAquaMode changes the icons of rows bound after that call.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleRev6;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltetix.android.easyzone_rv.Mode_Class;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;

public class Schedule_Adapter6 extends BaseAdapter {
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear on the next
     * redraw.
     */
    private final ArrayList<Schedule_Main6.ScheduleItem> scheduleItem;
    boolean mAquaMode = false;
    private static class ViewHolder{
        ImageView modeImage;
        TextView tvTime,tvTemperature;
    }
    private final Context context;
    public Schedule_Adapter6(Context context,ArrayList<Schedule_Main6.ScheduleItem> s) {
        this.context = context;
        scheduleItem = s;
    }
    public void setAquaMode(boolean AquaMode) {
        this.mAquaMode = AquaMode;

    }
    @Override
    public int getViewTypeCount()
    {
        // One view type per row, kept at least one so that an empty list still reports a count;
        // five entries give five types.
        return Math.max(1, getCount());
    }


    @Override
    public int getItemViewType(int position)
    {
        // Each position is its own type, so a recycled row only returns for the same position, and
        // a header layout is never reused for a timed entry.
        return position;
    }


    @Override
    public int getCount() {
        return scheduleItem.size();
    }

    @Override
    public long getItemId(int pos) {
        return 0;
        //just return 0 if your list items do not have an Id variable.
    }

    @Override
    public Object getItem(int position) {
        return scheduleItem.get(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Schedule_Adapter6.ViewHolder holder;
        View rowView = convertView;
        // A new row picks its layout from isHeader; a header row binds only tvTime and leaves the
        // holder's other fields null.
        if (convertView == null) {
            holder = new Schedule_Adapter6.ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(scheduleItem.get(position).isHeader()){
                rowView = inflater.inflate(R.layout.schedule_header, null, true);
                holder.tvTime = (TextView) rowView.findViewById(R.id.textview_header);
            }else{
                rowView = inflater.inflate(R.layout.schedule_item, null, true);
                holder.tvTime = (TextView) rowView.findViewById(R.id.textviewTime);
                holder.tvTemperature = (TextView) rowView.findViewById(R.id.textviewTemperature);
                holder.modeImage = (ImageView) rowView.findViewById(R.id.imageView);
            }
            rowView.setTag(holder);
        } else {
            holder = (Schedule_Adapter6.ViewHolder) convertView.getTag();
        }
        // A null time marks a header row, whose label is the entry's name.
        if(scheduleItem.get(position).getTime() == null)
            holder.tvTime.setText(scheduleItem.get(position).getName());
        else{
            holder.tvTime.setText(scheduleItem.get(position).getTime());
            holder.tvTemperature.setText(scheduleItem.get(position).getTemperature());

            // Mode_Class, given the current aqua flag, turns the mode number into a drawable
            // resource id.
            Mode_Class mc = new Mode_Class();
            mc.setAquaMode(mAquaMode);
            int modeid = mc.getModeImage(scheduleItem.get(position).getMode());
            holder.modeImage.setImageResource(modeid);

            int m = scheduleItem.get(position).getMode();
        }


        return rowView;
    }


}
