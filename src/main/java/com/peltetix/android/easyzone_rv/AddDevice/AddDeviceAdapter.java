/*
 * Feeds a ListView with rows built from a list of Bluetooth devices, showing each device's name
 * and hardware address. The adapter reads the caller's list directly rather than copying it, so
 * each call reflects the list's contents at that moment. getView inflates a row layout only when
 * the ListView has no recycled row to offer. It caches the row's text views in a holder kept as
 * the view's tag, then writes the device's name and address into them.
 */
package com.peltetix.android.easyzone_rv.AddDevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;

public class AddDeviceAdapter extends BaseAdapter {

    /**
     * Same list object the caller passed in; nothing here adds to or removes from it.
     */
    private final ArrayList<BluetoothDevice> mDataSource;
    private final LayoutInflater mInflater;

    public AddDeviceAdapter(Context context, ArrayList<BluetoothDevice> items) {

        mDataSource = items;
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

        // Ids are positions, so a device's id changes whenever the list is refilled in a different
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
            View rowView = convertView;
                ViewHolder viewHolder;
            if (rowView == null) {
                // attachToRoot is false because the ListView adds the returned row itself; the
                // parent is still passed so the row's layout params apply.
                rowView = mInflater.inflate(R.layout.list_item_find_control, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.locationTextView = (TextView) rowView.findViewById(R.id.controls_list_location);
                viewHolder.catagoryTextView = (TextView) rowView.findViewById(R.id.controls_list_catagory);
                viewHolder.detailTextView = (TextView) rowView.findViewById(R.id.controls_list_detail);
                // Storing the holder as the tag lets recycled rows skip findViewById on later
                // calls.
                rowView.setTag(viewHolder);
            } else {
                // A recycled view was built by this method, so its tag is a ViewHolder.
                viewHolder = (ViewHolder)rowView.getTag();
            }
            // Text display
            TextView locationTextView = viewHolder.locationTextView;
            TextView catagoryTextView = viewHolder.catagoryTextView;
            BluetoothDevice listItem = (BluetoothDevice)getItem(position);
            locationTextView.setText(listItem.getName());
            catagoryTextView.setText(listItem.getAddress());

        return rowView;
    }

    /**
     * Row view cache created once per inflated row and reused while that row is recycled.
     */
    private static class ViewHolder {
        TextView locationTextView;
        TextView catagoryTextView;
        TextView detailTextView;
    }

}
