/*
 * Mutable holder for one settings row's display name and enabled flag, both null until set.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

public class SettingsListElement {
    String _name;
    Boolean _enabled;

    public SettingsListElement() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public Boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(Boolean on_of) {
        this._enabled = on_of;
    }
}
