package com.talmedex.nfc_app.permission_intro.model;

/**
 * One permission shown on the intro screen: its name and icon in the group row, its description
 * in the child row.
 */
public class PermissionModel {
    private String name;
    private String desc;
    private int iconRes;

    public PermissionModel(String id, String name, String desc, int iconRes) {
        this.name = name;
        this.desc = desc;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getIconRes() {
        return iconRes;
    }
}
