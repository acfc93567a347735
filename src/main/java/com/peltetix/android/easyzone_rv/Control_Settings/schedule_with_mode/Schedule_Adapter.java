package com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode;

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

/**
 * Header rows and item rows get separate view types, so a recycled row is only reused for a
 * row of the same kind and never switches between the header and item layouts.
 */
public class Schedule_Adapter extends BaseAdapter {
    private final ArrayList<Schedule_Main.ScheduleItem> scheduleItem;
    private final Context context;
    private boolean mAquaMode = false;

    public Schedule_Adapter(Context context, ArrayList<Schedule_Main.ScheduleItem> scheduleItem) {
        this.context = context;
        this.scheduleItem = scheduleItem;
    }

    public void setAquaMode(Boolean aquaMode) {
        mAquaMode = aquaMode;
    }

    @Override
    public int getViewTypeCount() {
        // Matches getItemViewType, which hands out one type for headers and one for items.
        return 2;
    }

    @Override
    public int getCount() {
        return scheduleItem.size();
    }

    @Override
    public Object getItem(int position) {
        return scheduleItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and items type 1, so the type always stays below getViewTypeCount.
        return scheduleItem.get(position).isHeader() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            View rowView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the item layout has the temperature and icon views. Header rows leave those
            // holder fields null.
            if (scheduleItem.get(position).isHeader()) {
                rowView = inflater.inflate(R.layout.schedule_header, null, true);
                holder.tvTime = rowView.findViewById(R.id.textview_header);
            } else {
                rowView = inflater.inflate(R.layout.schedule_item, null, true);
                holder.tvTime = rowView.findViewById(R.id.textviewTime);
                holder.tvTemperature = rowView.findViewById(R.id.textviewTemperature);
                holder.modeImage = rowView.findViewById(R.id.imageView);
            }
            rowView.setTag(holder);
            convertView = rowView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // This branches on a null time, not on isHeader. Headers must return a null time and items
        // a non-null one, or the null holder fields get used.
        if (scheduleItem.get(position).getTime() == null) {
            // header rows only show their name
            holder.tvTime.setText(scheduleItem.get(position).getName());
        } else {
            holder.tvTime.setText(scheduleItem.get(position).getTime());
            holder.tvTemperature.setText(scheduleItem.get(position).getTemperature());
            // mode icon
            Mode_Class mc = new Mode_Class();
            // The aqua setting is set before the lookup so the icon follows it. A change shows
            // only on rows drawn after it.
            mc.setAquaMode(mAquaMode);
            int resID = mc.getModeImage(scheduleItem.get(position).getMode());
            holder.modeImage.setImageResource(resID);
            scheduleItem.get(position).getMode();
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView tvTime;
        TextView tvTemperature;
        ImageView modeImage;
    }
}
