package com.talmedex.nfc_app.service.manager;

import android.content.Context;

import com.a.a.m;
import com.a.a.n;

public class RequestManager {

    private static RequestManager instance;
    private static Context appContext;
    private n requestQueue;
    private com.a.a.a.g imageLoader;

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new com.a.a.a.g(requestQueue, new BitmapCache(BitmapCache.getCacheSize(appContext)));
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (null == instance) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public n getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = RequestQueueFactory.createRequestQueue(
                    appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(m<T> req) {
        getRequestQueue().a(req);
    }

}
