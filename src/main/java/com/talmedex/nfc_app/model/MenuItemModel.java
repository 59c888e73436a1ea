package com.talmedex.nfc_app.model;

/**
 * One row of the admin settings list: the id picks the action, the name is shown.
 */
public class MenuItemModel {
    private int id;
    private String name;

    public MenuItemModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
