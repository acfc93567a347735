/*
 * Feeds a RecyclerView list of operating modes, turning each integer mode code into a row with an
 * icon and a label. The caller supplies the codes and two display flags. Aqua mode swaps the
 * furnace-based icons and labels, and multi-zone changes how off is shown. Row taps go to an
 * optional ItemClickListener with the row's adapter position, which the caller can use to look up
 * the chosen code in its own list.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.R;

import java.util.List;

public class SelectModeAdapter extends RecyclerView.Adapter<SelectModeAdapter.ViewHolder> {

    /**
     * Held by reference to the caller's list. The row count and each row's code are read from it
     * when the list is bound.
     */
    private List<Integer> mModeIndexList;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private boolean mAquaMode = false;
    private boolean mIsMultiZone;

    /**
     * Mode codes matched against each list entry. Codes 13 to 15 have no mode of their own and
     * show as undefined.
     */
    private static final byte eModeOff = 0;
    private static final byte eModeFanOnly = 1;
    private static final byte eModeCool = 2;
    private static final byte eModeHeat = 3;
    private static final byte eModeFurnace = 4;
    private static final byte eModeHeatPump = 5;
    private static final byte eModeDry = 6;
    private static final byte eModeHeatStrip = 7;
    private static final byte eModeAuto = 8;
    private static final byte eModeAutoHS = 9;
    private static final byte eModeAutoHP = 10;
    private static final byte eModeAutoFurnace = 11;
    private static final byte eModeElectricHeat = 12;
    private static final byte eModeUndefined13 = 13;
    private static final byte eModeUndefined14 = 14;
    private static final byte eModeUndefined15 = 15;

    // constructor
    public SelectModeAdapter(Context context, List<Integer> itemList, boolean IsAquaMode, boolean IsMultiZone) {
        this.mInflater = LayoutInflater.from(context);
        mModeIndexList = itemList; // mode index for each row
        mIsMultiZone = IsMultiZone;
        mAquaMode = IsAquaMode;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.dialog_show_modes_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data (mode icon and name) to each row.
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The Integer is narrowed to a byte, so only its low 8 bits count: 258 matches eModeCool
        // just as 2 does. A code with no case sets nothing, so the holder keeps whatever icon and
        // text it already had.
        switch (mModeIndexList.get(position).byteValue()){
            case eModeUndefined13:
            case eModeUndefined14:
            case eModeUndefined15:
                holder.myImage.setImageResource(R.drawable.off_button_zone);
                holder.myModeName.setText(R.string.tfrag_mode_undefined);
                break;

            case eModeAutoFurnace:
                // In aqua mode the auto-furnace code shows the aqua auto icon and label instead of
                // the gas ones.
                if (mAquaMode) {
                    holder.myImage.setImageResource(R.drawable.mode_aqua_auto_trans);
                    holder.myModeName.setText(R.string.tfrag_auto_aqua);
                }else{
                    holder.myImage.setImageResource(R.drawable.mode_furnace_auto);
                    holder.myModeName.setText(R.string.tfrag_mode_auto_gas);
                }
                break;

            case eModeFurnace:
                // In aqua mode the furnace code shows the aqua icon and label instead of the gas
                // ones.
                if (mAquaMode) {
                    holder.myImage.setImageResource(R.drawable.aqua_mode);
                    holder.myModeName.setText(R.string.tfrag_aqua);
                } else{
                    holder.myImage.setImageResource(R.drawable.furnace_mode);
                    holder.myModeName.setText(R.string.tfrag_mode_gas);
                }
                break;

            case eModeAutoHS:
                holder.myImage.setImageResource(R.drawable.mode_heatstrip_auto);
                holder.myModeName.setText(R.string.tfrag_mode_auto_hs);
                break;

            case eModeAutoHP:
                holder.myImage.setImageResource(R.drawable.mode_heatpump_auto);
                holder.myModeName.setText(R.string.tfrag_mode_auto_hp);
                break;

            case eModeAuto:
                holder.myImage.setImageResource(R.drawable.auto_mode);
                holder.myModeName.setText(R.string.tfrag_mode_auto);
                break;

            case eModeFanOnly:
                holder.myImage.setImageResource(R.drawable.fanonly_mode_wind);
                holder.myModeName.setText(R.string.tfrag_mode_fan_only);
                break;

            case eModeCool:
                holder.myImage.setImageResource(R.drawable.cool_mode);
                holder.myModeName.setText(R.string.tfrag_mode_cool);
                break;

            case eModeHeat:
                holder.myImage.setImageResource(R.drawable.heat_sun_icon);
                holder.myModeName.setText(R.string.tfrag_mode_heat);
                break;

            case eModeElectricHeat:
                // Electric heat and heat strip share one icon and differ only in their label.
                holder.myImage.setImageResource(R.drawable.heatstrip_coil_mode);
                holder.myModeName.setText(R.string.tfrag_mode_electric);
                break;

            case eModeHeatStrip:
                holder.myImage.setImageResource(R.drawable.heatstrip_coil_mode);
                holder.myModeName.setText(R.string.tfrag_mode_heats);
                break;

            case eModeHeatPump:
                holder.myImage.setImageResource(R.drawable.heatpump_mode);
                holder.myModeName.setText(R.string.tfrag_mode_heatp);
                break;

            case eModeDry:
                holder.myImage.setImageResource(R.drawable.dry_mode_drop);
                holder.myModeName.setText(R.string.tfrag_mode_dry);
                break;

            case eModeOff:
                // Off shows the zone-off icon and label in multi-zone setups and the power-off
                // ones otherwise.
                if (mIsMultiZone) {
                    holder.myImage.setImageResource(R.drawable.off_button_zone);
                    holder.myModeName.setText(R.string.tfrag_zone_off);
                } else{
                    holder.myImage.setImageResource(R.drawable.off_button);
                    holder.myModeName.setText(R.string.tfrag_power_off);
                }
                break;
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mModeIndexList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myModeName;
        ImageView myImage;

        /**
         * The whole row view is the click target, with the holder as its listener.
         */
        ViewHolder(View itemView) {
            super(itemView);
            myModeName = itemView.findViewById(R.id.tvModeName);
            myImage = itemView.findViewById(R.id.iv_show_mode_row);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click is dropped when no listener is set. The position is read at click time and
            // is RecyclerView.NO_POSITION if the row is no longer bound.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
