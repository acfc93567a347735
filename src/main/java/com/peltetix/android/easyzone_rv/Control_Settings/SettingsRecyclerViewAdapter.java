/*
 * Shows a list of SettingsListElement entries as text rows, white when enabled and gray otherwise.
 * Row taps go to the listener given at construction, along with the row's TextView and its
 * position.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.R;

import java.util.List;

public class SettingsRecyclerViewAdapter extends
        RecyclerView.Adapter<SettingsRecyclerViewAdapter.MyViewHolder> {

    /**
     * Held by reference, so the adapter must be notified after the caller changes the list.
     */
    final private List<SettingsListElement> settingsList;
    final private OnItemClickListener listener;


    public SettingsRecyclerViewAdapter(List<SettingsListElement> settingsList, OnItemClickListener listener) {
        this.settingsList = settingsList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from
                (parent.getContext()).inflate(R.layout.settings_recycler_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        SettingsListElement settingsListElement = settingsList.get(position);
        holder.bind(settingsListElement, listener, position);
    }

    @Override
    public int getItemCount() {
        return settingsList.size();
    }

    /****** Interface Click Listener *******/
    public interface OnItemClickListener {
        void onItemClick(TextView v, int position);
    }

    /****** View Holder Class *******/
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView settingName;

        public MyViewHolder(View view) {
            super(view);

            settingName = (TextView) view.findViewById(R.id.tvSettingName);
        }

        public void bind(final SettingsListElement listElement, final OnItemClickListener listener, final int pos) {

            settingName.setText(listElement.getName());
            // Unboxes the Boolean, so every element needs its enabled flag set before binding,
            // because a null flag throws here.
            if(listElement._enabled)
                settingName.setTextColor(Color.WHITE);
            else
                settingName.setTextColor(Color.GRAY);
            // The position is captured when the row is bound. The listener receives the row's text
            // view, not the whole row.
            itemView.setOnClickListener(v -> listener.onItemClick(settingName, pos));
        }
    }
}
