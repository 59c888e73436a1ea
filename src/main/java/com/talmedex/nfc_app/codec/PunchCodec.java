package com.talmedex.nfc_app.codec;

import com.google.gson.Gson;
import com.talmedex.nfc_app.model.PunchModel;

/**
 * The text a punch tag carries (before it is encrypted onto the tag): the punch mode ("S" in, "E"
 * out) and the tag name, as the JSON of a PunchModel, which reads back into one.
 */
public class PunchCodec {

    public static Object encode(String punchMode, String tagName) {
        PunchModel punchModel = new PunchModel();
        punchModel.setPunchmode(punchMode);
        punchModel.setTagname(tagName);
        return new Gson().toJsonTree(punchModel);
    }
}
