/*
 * Saves and reads single values in the private preferences file "share_date". The typed put or get
 * is chosen by the runtime simple class name of the value or the default. The first-launch flag is
 * one Boolean entry under "IsAppFirstIn" that reads as true until it is set.
 */
package com.landanor.linkservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**是否是第一次进入软件**/
    public static boolean getIsAppFirstIn(Context context){
        // A missing key gives the default true. The Boolean that comes back is unboxed by the
        // cast.
        return (boolean) getParam(context,"IsAppFirstIn",true);
    }
    public static void setIsAppFirstIn(Context context,boolean flag){
        setParam(context,"IsAppFirstIn",flag);
    }

    public static void setParam(Context context, String key, Object object){
        // A null object throws NullPointerException here. A type other than the five handled below
        // writes nothing, although apply still runs.
        String type = object.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch(type) {
            case "String":
                editor.putString(key, (String)object);
                break;
            case "Long":
                editor.putLong(key, (Long)object);
                break;
            case "Float":
                editor.putFloat(key, (Float)object);
                break;
            case "Integer":
                editor.putInt(key, (Integer)object);
                break;
            case "Boolean":
                editor.putBoolean(key, (Boolean)object);
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    public static Object getParam(Context context, String key, Object defaultObject) {
        // The default's class picks the getter, so it must match the type that was stored. A
        // default of any other type returns null.
        String type = defaultObject.getClass().getSimpleName();//getClass和getName不是同一个东西（全名 vs 简写）e.g，String
        SharedPreferences sharedPreferences = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
        switch(type) {
            case "String":
                return sharedPreferences.getString(key, (String)defaultObject);
            case "Long":
                return sharedPreferences.getLong(key, (Long)defaultObject);
            case "Float":
                return sharedPreferences.getFloat(key, (Float)defaultObject);
            case "Integer":
                return sharedPreferences.getInt(key, (Integer)defaultObject);
            case "Boolean":
                return sharedPreferences.getBoolean(key, (Boolean)defaultObject);
            default:
                return null;
        }
    }
}
