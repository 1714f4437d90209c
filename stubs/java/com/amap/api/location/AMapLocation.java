// Stand-in for AMap's located position: a platform Location plus error code and the Geocoder's address ("" when none).
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    int errorCode;
    String errorInfo = "success", locationDetail = "";
    String address = "", country = "", province = "", city = "", district = "", road = "";

    public AMapLocation(String provider) { super(provider); }

    public AMapLocation(Location fix) { super(fix); }

    static AMapLocation failure(int code, String info) {
        AMapLocation l = new AMapLocation("lbs");
        l.errorCode = code;
        l.errorInfo = l.locationDetail = info;
        return l;
    }

    void setAddress(Address a) {
        address = a.getMaxAddressLineIndex() >= 0 ? orEmpty(a.getAddressLine(0)) : "";
        country = orEmpty(a.getCountryName());
        province = orEmpty(a.getAdminArea());
        city = orEmpty(a.getLocality());
        district = orEmpty(a.getSubLocality());
        road = orEmpty(a.getThoroughfare());
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public String getLocationDetail() { return locationDetail; }
    public int getLocationType() { return errorCode == 0 && android.location.LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 0; }
    public String getAddress() { return address; }
    public String getCountry() { return country; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getRoad() { return road; }
    /**
     * City and area codes are always empty in this stub, whereas AMap fills them in for a fix
     * whose address was looked up.
     */
    public String getCityCode() { return ""; }
    public String getAdCode() { return ""; }
}
