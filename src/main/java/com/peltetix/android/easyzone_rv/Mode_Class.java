/*
 * Translates a mode number into a drawable resource, a display name, and two checks: whether the
 * mode heats and whether it takes two set points. Most methods look only at the low four bits, so
 * values 0 to 15 are the modes and higher bits are ignored; only getModeName can use the full
 * value. Each instance holds an aqua flag that swaps some heating images.
 */
package com.peltetix.android.easyzone_rv;

public class Mode_Class {
    public  static final byte mode_off = 0;
    public  static final byte mode_fan_only = 1;
    public  static final byte mode_cool = 2;
    public  static final byte mode_heat = 3;
    public  static final byte mode_furnace = 4;
    public  static final byte mode_heat_pump = 5;
    public  static final byte mode_dry = 6;
    public  static final byte mode_heat_strip = 7;
    public  static final byte mode_auto = 8;
    public  static final byte mode_autoHS = 9;
    public  static final byte mode_autoHP = 10;
    public  static final byte mode_autoFurnace = 11;
    public  static final byte mode_electricHeat = 12;
    public  static final byte mode_gasHeat = 13;
    public  static final byte mode_undefined14 = 14;
    public  static final byte mode_undefined15 = 15;
    public  static final byte mode_zone_off  = 16;


    /**
     * Changes only the images for the heat, furnace, gas-heat and auto-furnace modes; names and
     * checks ignore it.
     */
    private boolean mAquaMode = false;

    public void setAquaMode(boolean aquaMode) {
      mAquaMode = aquaMode;
    }



    public int getModeImage(int modeByte) {
        // Keeps the low nibble, so 0x12 becomes 2 and shows the cool image. The result lies in 0
        // to 15, so the byte cast never goes negative.
        byte mode = (byte)(modeByte & 0x0F);
        switch (mode) {
            case mode_off:
                return R.drawable.off_button;
            case mode_fan_only:
                return R.drawable.fanonly_mode_white;
            // Heat, furnace and gas heat share one image, which the aqua image replaces when aqua
            // mode is on.
            case mode_heat:
                 case mode_furnace:
                case mode_gasHeat:
                    if (mAquaMode) {
                        return R.drawable.aqua_mode;
                    }
                return R.drawable.furnace_mode;
            case mode_heat_pump:
                return R.drawable.heatpump_mode;
            case mode_dry:
                return R.drawable.dry_mode_drop;
            case mode_cool:
                return R.drawable.cool_mode;
            case mode_heat_strip:
                return R.drawable.heatstrip_coil_mode;
            case mode_auto:
                return R.drawable.auto_mode;

            case mode_autoHS:
                return R.drawable.mode_heatstrip_auto;
            case mode_autoHP:
                return R.drawable.mode_heatpump_auto;
            case mode_autoFurnace:
                if (mAquaMode) {
                    return R.drawable.mode_aqua_auto_trans;
                }
                return R.drawable.mode_furnace_auto;
            case mode_electricHeat:
                return R.drawable.mode_electric_heat;

            case mode_zone_off:
                return R.drawable.off_button_zone;


            // Reached for 14 and 15, which have no image of their own.
            default:
                return R.drawable.fanonly_mode_wind; //white wind

        }
    }


    public String getModeName(int modeByte, Boolean UseSubMode) {

        String ModeName = "";
        int mode = modeByte ;
        // With UseSubMode true the whole value is kept, so 16 gives "Zone Off"; with false it is
        // masked to the low nibble, so 0x12 gives "Cool". A null UseSubMode throws
        // NullPointerException on unboxing.
        if (!UseSubMode)
        {
            mode = mode & 0x0F;
        }
        switch (mode) {
            case mode_off:
                ModeName =  "Off" ;
            break;
            case mode_fan_only:
                ModeName = "Fan Only";
            break;
            case mode_cool:
                ModeName = "Cool";
            break;
            // Three mode numbers share the name Gas Heat.
            case mode_heat:
            case mode_furnace:
             case mode_gasHeat:
                ModeName = "Gas Heat";
            break;
            case mode_heat_pump:
                ModeName = "Heat Pump";
            break;
            case mode_dry:
                ModeName = "Dry";
            break;
            case mode_heat_strip:
                ModeName = "Heat Strip";
            break;
            case mode_auto:
                ModeName = "Auto";
                break;
            case mode_electricHeat:
                ModeName = "Electric Heat";
                break;
            case mode_autoFurnace:
                ModeName = "Auto Furnace";
                break;
            case mode_autoHS:
                ModeName = "Auto Heat Strip";
                break;
            case mode_autoHP:
                ModeName = "Auto Heat Pump";
                break;
            case mode_zone_off:
                ModeName = "Zone Off";
                break;
            // Covers 14 and 15, and with UseSubMode true also anything above 16 or below 0.
            default:
                ModeName = "Undefined";
                break;
        }
        return ModeName;
    }


    public boolean isHeatMode(int modeByte) {
        // The &= changes only the local copy of the parameter. Heating covers six modes but none
        // of the auto ones: 0x15 masks to 5 (heat pump) and gives true, while 9 (auto heat strip)
        // gives false.
        byte mode = (byte)(modeByte &= 0x0F);
        if ((mode == mode_heat) || (mode == mode_furnace) || (mode == mode_gasHeat ) || (mode == mode_electricHeat) || (mode == mode_heat_pump) || (mode == mode_heat_strip))
        {
            return true;
        } else {
            return false;
        }
    }


    public boolean showTwoSetPoints(int modeByte) {
        byte mode = (byte)(modeByte &= 0x0F);
        // True for exactly the four auto modes, 8 to 11. For example, 10 (auto heat pump) gives
        // true and 2 (cool) gives false.
        if ((mode == mode_auto) || (mode == mode_autoHP) || (mode == mode_autoHS) || (mode == mode_autoFurnace))
        {
            return true;
        } else {
            return false;
        }
    }


}
