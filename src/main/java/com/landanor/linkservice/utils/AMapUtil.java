/*
 * Starts turn-by-turn driving navigation in an external map app by firing an intent with a URI
 * scheme. naviByBaidu puts origin and destination coordinates into a directions URI and relies on
 * the launch failing when the app is absent. naviByGaode builds a URI from the target latitude,
 * longitude and style, and launches only if a data-directory check passes. Both show a Toast when
 * the app is missing.
 */
package com.landanor.linkservice.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;

import java.io.File;

public class AMapUtil {
    /*
  * 检查手机上是否安装了指定的软件
  */
    private static boolean isAppInstalled(String packagename) {
        // Treats the app as installed when its private data directory exists under /data/data.
        File file = new File("/data/data/"+packagename);
        return file.exists();
    }
    public static void naviByBaidu(Context context,String sourceApp,String poiname,LatLng gdLatLng, LatLng endLatLng) {
        try {
            Intent intent = new Intent();
            // coord_type=gcj02 declares both points to be in GCJ-02 coordinates. Names and
            // coordinates are concatenated into the URI as given.
            intent.setData(Uri.parse("baidumap://map/direction?coord_type=gcj02&origin=latlng:"+gdLatLng.latitude
                    +","+gdLatLng.longitude +"|name:"+sourceApp+"&destination=latlng:"+endLatLng.latitude+","+endLatLng.longitude+"|name:"
                    +poiname+"&mode=driving"));
            // If no activity handles the scheme, startActivity throws ActivityNotFoundException,
            // which the catch turns into the Toast.
            context.startActivity(intent);
        } catch (Exception e) {
           Toast.makeText(context,"未安装百度地图,请先安装！",Toast.LENGTH_SHORT).show();
        }
    }

    /*
   * 调用高德地图进行导航
   * sourceApp:我的应用名称
   * lat:纬度信息
   * lon:经度信息
   * style：导航方式
   *
   * */
    public static void naviByGaode(Context context,String sourceApp,String poiname,String lat,String lon,String style){
        StringBuilder url = new StringBuilder("androidamap://navi?sourceApplication=")
                .append(sourceApp);
        // The poiname parameter is left out entirely when the name is null or empty.
        if (!TextUtils.isEmpty(poiname)) {
            url.append("&poiname=").append(poiname);
        }

        url.append("&lat=")
                .append(lat)
                .append("&lon=")
                .append(lon)
                .append("&dev=")
                .append(0)
                .append("&style=")
                .append(style);
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        // Restricts the intent to that one package, so no other app can handle the URI.
        intent.setPackage("com.autonavi.minimap");
        // The install check comes before launching, which is why no exception handling is needed
        // here.
        if (isAppInstalled("com.autonavi.minimap")){
            context.startActivity(intent);
        }else{
           Toast.makeText(context,"未安装高德地图,请先安装！",Toast.LENGTH_SHORT).show();
        }
    }
}
