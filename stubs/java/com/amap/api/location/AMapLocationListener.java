// Stand-in for AMap's location callback (the served SDK's location service can't run here).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
