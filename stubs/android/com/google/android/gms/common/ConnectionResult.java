// Stand-in for Google Play services' ConnectionResult: Play services work only through Google's
// app on a device, which the host (Robolectric) lacks. Only the member the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
