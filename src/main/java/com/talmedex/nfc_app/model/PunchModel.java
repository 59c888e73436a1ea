/*
 * Holds a key, a tag name and a punch mode for one punch, and compares two instances by tag name
 * and punch mode alone.
 */
package com.talmedex.nfc_app.model;

public class PunchModel {
    private String key;
    private String tagname;
    private String punchmode;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTagname() {
        return tagname;
    }

    public void setTagname(String tagname) {
        this.tagname = tagname;
    }

    public String getPunchmode() {
        return punchmode;
    }

    public void setPunchmode(String punchmode) {
        this.punchmode = punchmode;
    }

    /**
     * The key is ignored. A null tagname or punchmode on this side gives false, even when
     * comparing an object with itself.
     */
    @Override
    public boolean equals(Object obj) {
        PunchModel punchModel = (PunchModel) obj;
        return tagname != null && tagname.equals(punchModel.getTagname())
                && punchmode != null && punchmode.equals(punchModel.getPunchmode());
    }
}
