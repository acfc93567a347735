/*
 * Plain holder for one zone's thermostat setup: its zone number, the available modes, the mode and
 * fan arrays, and the cool and heat setpoint limits, each read and written through a getter and
 * setter pair with no checks.
 */
package com.peltetix.android.easyzone_rv.Controls;

public class U_ThermostatConfiguration {
    /**
     * The fields are package-private, so other classes in this package can read or set them
     * without the accessors.
     */
    int _zone;
    int _availableModes;
    /**
     * The setters store the array reference they are given and the getters return that same
     * reference, so a change made through either one shows through the other.
     */
    int[] _modeArray;
    int[] _fanArray;
    int _minCoolSP;
    int _maxCoolSP;
    int _minHeatSP;
    int _maxHeatSP;

    public int getZone() {
        return _zone;
    }

    public void setZone(int _zone) {
        this._zone = _zone;
    }

    public int getAvailableModes() {
        return _availableModes;
    }

    public void setAvailableModes(int _availableModes) {
        this._availableModes = _availableModes;
    }

    public int[] getModeArray() {
        return _modeArray;
    }

    public void setModeArray(int[] _modeArray) {
        this._modeArray = _modeArray;
    }

    public int[] getFanArray() {
        return _fanArray;
    }

    public void setFanArray(int[] _fanArray) {
        this._fanArray = _fanArray;
    }

    public int getMinCoolSP() {
        return _minCoolSP;
    }

    public void setMinCoolSP(int _minCoolSP) {
        this._minCoolSP = _minCoolSP;
    }

    public int getMaxCoolSP() {
        return _maxCoolSP;
    }

    public void setMaxCoolSP(int _maxCoolSP) {
        this._maxCoolSP = _maxCoolSP;
    }

    public int getMinHeatSP() {
        return _minHeatSP;
    }

    public void setMinHeatSP(int _minHeatSP) {
        this._minHeatSP = _minHeatSP;
    }

    public int getMaxHeatSP() {
        return _maxHeatSP;
    }

    public void setMaxHeatSP(int _maxHeatSP) {
        this._maxHeatSP = _maxHeatSP;
    }

}
