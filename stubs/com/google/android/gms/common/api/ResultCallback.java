// Stand-in for Play services (not on the host; locations come from its LocationManager): told the
// result of a Play services call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
