package com.peltetix.android.easyzone_rv.AddControl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;

/**
 * Lists scanned BLE devices for selection, each row showing name and address. It keeps the
 * caller's list rather than a copy, so changes to that list show once the ListView redraws.
 */
public class AddControlAdapter extends BaseAdapter {
    private final ArrayList<BluetoothDevice> mDataSource;
    private final LayoutInflater mInflater;

    public AddControlAdapter(Context context, ArrayList<BluetoothDevice> mDataSource) {
        this.mDataSource = mDataSource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Get view for row item
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches rows itself; parent still
            // supplies the layout params.
            convertView = mInflater.inflate(R.layout.list_item_find_control, parent, false);

            holder = new ViewHolder();

            holder.locationTextView = (TextView) convertView.findViewById(R.id.controls_list_location);
            holder.catagoryTextView = (TextView) convertView.findViewById(R.id.controls_list_catagory);
            holder.detailTextView = (TextView) convertView.findViewById(R.id.controls_list_detail);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            // view already defined, retrieve view. getTag returns the viewHolder object set as a tag to the view
            holder = (ViewHolder)convertView.getTag();
        }

        // Get subviews from the ViewHolder object stored as a tag to the view

        TextView locationTextView = holder.locationTextView;
        TextView catagoryTextView = holder.catagoryTextView;

        // position must be below getCount(), or ArrayList.get throws.
        BluetoothDevice bleDevice = (BluetoothDevice)getItem(position);
        // Populate the subviews (textview fields) with the data from the relevant device

        locationTextView.setText(bleDevice.getName());
        catagoryTextView.setText(bleDevice.getAddress());

        return convertView;
    }

    private static class ViewHolder {
        TextView locationTextView;
        TextView catagoryTextView;
        TextView detailTextView;
    }

}
