package com.landanor.linkservice.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.amap.api.location.AMapLocationClient;
import com.landanor.linkservice.AppTest;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.Collections;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

public class ProbeHomeTest extends AppTest {
    static void dump(View v, String ind) {
        String id = "-";
        try { id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String s = ind + v.getClass().getSimpleName() + " id=" + id
                + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    private void placeAt(double lat, double lng, String city, String line) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        Address a = new Address(Locale.CHINA);
        a.setLocality(city);
        a.setAddressLine(0, line);
        shadowOf(AMapLocationClient.geocoder(app)).setFromLocation(Collections.singletonList(a));
    }

    @Test
    public void probeAttendance() throws Exception {
        ShadowChoreographer.setPaused(true);
        placeAt(30.2741, 120.1551, "杭州市", "浙江省杭州市西湖区文三路90号");
        login("13800000003");
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.tv_attendance));
        android.app.Activity att = next();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); idle(); later(100); }
        dump(att.getWindow().getDecorView(), "");
        click(att.findViewById(R.id.iv_fingerprint));
        System.out.println("toast " + toast());
        android.app.Activity sign = next();
        System.out.println("sign " + sign);
        click(sign.findViewById(R.id.tv_sign_in));
        for (int i = 0; i < 30; i++) { Thread.sleep(100); idle(); later(100); }
        synchronized (server.store()) { System.out.println("signs " + server.store().signs.size()); }
        dump(sign.getWindow().getDecorView(), "");
    }

    @Test
    public void probeDiscovery() throws Exception {
        ShadowChoreographer.setPaused(true);
        placeAt(30.2741, 120.1551, "杭州市", "浙江省杭州市西湖区文三路90号");
        login("13800000002");
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.tv_discovery));
        for (int i = 0; i < 40; i++) { Thread.sleep(100); idle(); later(100); }
        dump(main.findViewById(R.id.container), "");
    }

    @Test
    public void probeHome() throws Exception {
        ShadowChoreographer.setPaused(true);
        placeAt(30.2741, 120.1551, "杭州市", "浙江省杭州市西湖区文三路90号");
        login("13800000001");
        long t0 = System.currentTimeMillis();
        MainActivity main = start(MainActivity.class);
        System.out.println("started in " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 30; i++) { Thread.sleep(100); idle(); later(20); }
        dump(main.findViewById(R.id.container), "");
    }
}
