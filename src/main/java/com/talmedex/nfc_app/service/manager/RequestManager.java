/*
 * Process-wide holder for one Volley request queue and one image loader, created lazily on the
 * first getInstance call. The context from that first call is kept in a static field, and its
 * application context builds the queue, so contexts passed later are ignored.
 */
package com.talmedex.nfc_app.service.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class RequestManager {

    private static RequestManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, new BitmapCache(BitmapCache.getCacheSize(appContext)));
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (null == instance) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = RequestQueueFactory.createRequestQueue(
                    appContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The request is dispatched without further setup, because the queue was started when it was
     * created.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

}
