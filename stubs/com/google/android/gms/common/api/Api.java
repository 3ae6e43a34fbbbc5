// Stand-in for Play services' Api: the token GoogleApiClient.Builder.addApi takes (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
