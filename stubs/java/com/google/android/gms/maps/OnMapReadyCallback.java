// Stand-in for play-services-maps (only the androidx 17.0.0 is served, which does not fit support 25): no map is rendered.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
