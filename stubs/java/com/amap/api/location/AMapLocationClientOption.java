// Stand-in for AMap's location options: only kept; every enabled platform provider is used whatever the mode.
package com.amap.api.location;

/**
 * Only five settings, each setter just storing it; AMap's own class offers more, such as an HTTP
 * timeout.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }
    public enum AMapLocationPurpose { SignIn, Transport, Sport }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private AMapLocationPurpose locationPurpose;
    private long interval = 2000;
    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationMode getLocationMode() { return locationMode; }
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) { locationMode = mode; return this; }
    public AMapLocationPurpose getLocationPurpose() { return locationPurpose; }
    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose purpose) { locationPurpose = purpose; return this; }
    public long getInterval() { return interval; }
    public AMapLocationClientOption setInterval(long ms) { interval = ms; return this; }
    public boolean isOnceLocation() { return onceLocation; }
    public AMapLocationClientOption setOnceLocation(boolean once) { onceLocation = once; return this; }
    public boolean isNeedAddress() { return needAddress; }
    public AMapLocationClientOption setNeedAddress(boolean need) { needAddress = need; return this; }
}
