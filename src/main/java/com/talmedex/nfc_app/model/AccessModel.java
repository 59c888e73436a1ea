package com.talmedex.nfc_app.model;

/**
 * One punch method and whether it is allowed: name (nfc, gps, wifi, beacon, beacon_auto) and use
 * ("y" or "n"), as the server sends them; selected is the switch shown for it.
 */
public class AccessModel {
    private String name;
    private String use;
    private boolean selected;

    public AccessModel(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
        this.use = selected ? "y" : "n";
    }

    public String getName() {
        return name;
    }

    public String getUse() {
        return use;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
