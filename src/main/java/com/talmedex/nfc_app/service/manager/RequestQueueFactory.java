package com.talmedex.nfc_app.service.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.a.a.n;

import java.io.File;

public class RequestQueueFactory {

    public static n createRequestQueue(Context context, com.a.a.a.e stack) {
        File cacheDir = new File(context.getCacheDir(), "groupware");

        String userAgent = "Groupware/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default user agent
        }

        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new com.a.a.a.f();
            } else {
                stack = new com.a.a.a.c(AndroidHttpClient.newInstance(userAgent));
            }
        }

        HttpNetwork network = new HttpNetwork(stack);

        n queue = new n(new com.a.a.a.b(cacheDir), network);
        queue.a();

        return queue;
    }

    public static n createRequestQueue(Context context) {
        return createRequestQueue(context, new DefaultHttpStack());
    }
}
