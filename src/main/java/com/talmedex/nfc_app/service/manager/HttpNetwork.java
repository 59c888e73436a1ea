package com.talmedex.nfc_app.service.manager;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;

/**
 * The request queue's network: Volley's BasicNetwork over the given stack.
 */
public class HttpNetwork extends BasicNetwork {

    public HttpNetwork(HttpStack httpStack) {
        super(httpStack);
    }
}
