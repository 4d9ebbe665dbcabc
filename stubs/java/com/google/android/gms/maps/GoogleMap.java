// Stand-in for play-services-maps (only the androidx 17.0.0 is served, which does not fit support 25): no map is rendered.
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void setMapType(int type) {
    }

    public void snapshot(SnapshotReadyCallback callback) {
    }
}
