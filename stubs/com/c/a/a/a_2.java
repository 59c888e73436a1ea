// Stand-in for the root-check library the app calls under the shortened names com.c.a.a.a_2 (its
// real name is unknown, so the names are kept as called). It does a real check: an su binary on one
// of the usual paths, or a build signed with test keys, counts as rooted.
package com.c.a.a;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class a_2 {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/.ext/.su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"};

    /**
     * The result of a check.
     */
    public interface a_3 {
        void a(boolean rooted);
    }

    private boolean busybox;
    private boolean background;

    private a_2() {
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    /**
     * Also count a busybox binary on the same paths as a sign of root.
     */
    public a_2 b(boolean busybox) {
        this.busybox = busybox;
        return this;
    }

    /**
     * Run the check on a background thread, which then delivers the result; otherwise it runs and
     * answers on the calling thread.
     */
    public a_2 a(boolean background) {
        this.background = background;
        return this;
    }

    public void a(final a_3 callback) {
        if (!background) {
            callback.a(isRooted());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.a(isRooted());
            }
        }).start();
    }

    private boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists() || (busybox && new File(path.substring(0, path.lastIndexOf('/') + 1) + "busybox").exists())) {
                return true;
            }
        }
        return false;
    }
}
