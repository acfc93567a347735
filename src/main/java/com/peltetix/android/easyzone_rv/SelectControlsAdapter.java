package com.peltetix.android.easyzone_rv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.models.nosql.Thing;

import java.util.ArrayList;

// grid view adapter for select controls
public class SelectControlsAdapter extends BaseAdapter
{
	/**
	 * Together with deleteSelected, this acts as a one-shot signal. It is set by a delete click
	 * and cleared when read.
	 */
	private int buttonIndex = -1;	// index of the item whose delete button was pressed, -1 if none
	private boolean deleteSelected = false;
	private final Context mContext;
	private final ArrayList<Thing> thingList;

	public SelectControlsAdapter(Context context, ArrayList<Thing> tList)
	{
		this.mContext = context;
		this.thingList = tList;
	}

	@Override
	public int getCount()
	{
		return thingList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return thingList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so row ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Thing thing = thingList.get(position);

		if ( convertView == null ) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_image_layout, null);
		}

		// The delete listener is set on every call, so a recycled row deletes its current item.
		ImageView button = convertView.findViewById(R.id.listview_delete_imgv_btn);
		// notifyDataSetChanged only prompts a redraw. The owner must read wasDeletePressed and
		// getButtonIndex to act on the press.
		button.setOnClickListener(v -> {
			deleteSelected = true;
			buttonIndex = position;
			notifyDataSetChanged();
		});

		TextView thingName = convertView.findViewById(R.id.gv_textview_name);
		thingName.setText(thing.NameOrLocation);

		return convertView;
	}

	// returns the pressed index and resets it
	public  int  getButtonIndex() { int index = buttonIndex;  buttonIndex = -1;  return index; }

	// returns whether delete was pressed and resets it
	public boolean wasDeletePressed() { boolean pressed = deleteSelected;  deleteSelected = false;  return pressed; }
}
