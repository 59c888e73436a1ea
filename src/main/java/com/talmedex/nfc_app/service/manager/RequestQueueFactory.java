/*
 * Creates and starts a Volley request queue that caches responses on disk in a groupware folder
 * under the app's cache directory and sends requests over the given HTTP stack.
 */
package com.talmedex.nfc_app.service.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueueFactory {

    public static RequestQueue createRequestQueue(Context context, com.android.volley.toolbox.HttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), "groupware");

        String userAgent = "Groupware/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default user agent
        }

        // A null stack falls back to HurlStack, which sends requests through HttpURLConnection.
        if (stack == null) {
            stack = new com.android.volley.toolbox.HurlStack();
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = new RequestQueue(new com.android.volley.toolbox.DiskBasedCache(cacheDir), network);
        // Starting the queue launches its cache and network dispatcher threads; without this,
        // queued requests would never run.
        queue.start();

        return queue;
    }

    public static RequestQueue createRequestQueue(Context context) {
        return createRequestQueue(context, new HurlStack());
    }
}
