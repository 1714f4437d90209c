// Stand-in for AMap's location client: hands on to the platform LocationManager (fixes) and Geocoder (address), delivering on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import java.util.List;

public class AMapLocationClient {
    private static Geocoder geocoder;
    private static Context geocoderContext;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationListener updates = this::deliver;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /** The Geocoder every client of this application asks for addresses (a test sets its results through it). */
    public static synchronized Geocoder geocoder(Context context) {
        Context app = context.getApplicationContext();
        if (geocoder == null || geocoderContext != app) {
            geocoder = new Geocoder(app);
            geocoderContext = app;
        }
        return geocoder;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    /** Asks every enabled provider for updates and hands on the newest last known fix at once; without permission or provider it reports error 12 at each interval. */
    public void startLocation() {
        stopLocation();
        started = true;
        LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager == null || !permitted() ? null : manager.getProviders(true);
        if (providers != null) providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers == null || providers.isEmpty()) {
            main.post(() -> send(AMapLocation.failure(12, providers == null ? "no location permission" : "no location provider enabled")));
            if (!option.isOnceLocation()) main.postDelayed(this::startLocation, option.getInterval());
            return;
        }
        Location last = null;
        // Every enabled platform provider is asked for updates whatever the option's location
        // mode, whereas AMap's Device_Sensors mode uses GPS alone.
        for (String p : providers) {
            manager.requestLocationUpdates(p, option.getInterval(), 0f, updates, Looper.getMainLooper());
            Location l = manager.getLastKnownLocation(p);
            if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
        }
        if (last != null) {
            Location fix = last;
            main.post(() -> deliver(fix));
        }
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacksAndMessages(null);
        LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean permitted() {
        for (String p : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (context.checkPermission(p, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    private void deliver(Location fix) {
        // Coordinates are passed on as the platform gives them, in WGS-84, whereas AMap reports
        // GCJ-02 coordinates inside mainland China, so positions there can differ by hundreds of
        // metres.
        AMapLocation location = new AMapLocation(fix);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) location.setAddress(found.get(0));
            } catch (Exception e) {
                // no address: it stays ""
            }
        }
        send(location);
    }

    private void send(AMapLocation location) {
        if (!started || listener == null) return;
        if (option.isOnceLocation()) stopLocation();
        listener.onLocationChanged(location);
    }
}
