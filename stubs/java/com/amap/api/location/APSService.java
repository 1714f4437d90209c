// Stand-in for AMap's location service: declared in the manifest only so that map2d's my-location uses AMapLocationClient; nothing binds it.
package com.amap.api.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class APSService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
