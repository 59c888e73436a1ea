// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): Play services
// cannot run here; only the success code is called.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
