// Stand-in for Google Maps' GoogleMap: keeps the markers and circles added and, with the
// my-location layer on, reports the device's GPS location from Android's LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private Location mMyLocation;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private LocationListener mLocationListener;

    GoogleMap(Context context) {
        mContext = context;
    }

    /**
     * Returns nothing here, unlike the real addMarker, which returns the drawn Marker.
     */
    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    /**
     * Likewise no Circle is returned here.
     */
    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    /** Removes the markers and circles. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    /** The stand-in map draws nothing, so there is no camera to move. */
    public void animateCamera(CameraUpdate update) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Needs the location permission. Updates come from the GPS provider on the main looper. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && mLocationListener == null) {
            mMyLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                    if (mOnMyLocationChangeListener != null) {
                        mOnMyLocationChangeListener.onMyLocationChange(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // GPS only, every second, at any distance moved; the real layer picks its own location
            // source.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
        } else if (!enabled && mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
            mMyLocation = null;
        }
    }

    /** The last location reported, or null before the first fix. */
    public Location getMyLocation() {
        return mMyLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    /** Test hook: the markers on the map. */
    public List<MarkerOptions> getMarkersForTests() {
        return new ArrayList<>(mMarkers);
    }

    /** Test hook: the circles on the map. */
    public List<CircleOptions> getCirclesForTests() {
        return new ArrayList<>(mCircles);
    }
}
