// Stand-in for Play services' ConnectionResult: the stand-in client never fails to connect, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
