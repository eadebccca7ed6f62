// Stand-in for Google Maps' CameraUpdate. The stand-in map draws nothing, so it has no camera.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
