// A small replacement for MobTools' DeviceHelper, written for this project.
package com.mob.tools.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/** The phone network this device is on, read from TelephonyManager. */
public class DeviceHelper {
    private static DeviceHelper instance;
    private final TelephonyManager telephony;

    private DeviceHelper(Context context) {
        telephony = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized DeviceHelper getInstance(Context context) {
        if (instance == null) instance = new DeviceHelper(context);
        return instance;
    }

    /** Mobile country code: the first three digits of the network operator, "" when unknown. */
    public String getMCC() {
        String op = operator();
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    /** Mobile network code: the digits after the MCC, "" when unknown. */
    public String getMNC() {
        String op = operator();
        return op.length() > 3 ? op.substring(3) : "";
    }

    /** Location area code of the serving GSM cell, -1 when unknown. */
    public int getCellLac() {
        GsmCellLocation cell = gsmCell();
        return cell == null ? -1 : cell.getLac();
    }

    /** Id of the serving GSM cell, -1 when unknown. */
    public int getCellId() {
        GsmCellLocation cell = gsmCell();
        return cell == null ? -1 : cell.getCid();
    }

    private String operator() {
        String op = telephony == null ? null : telephony.getNetworkOperator();
        return op == null ? "" : op;
    }

    @SuppressWarnings("deprecation")
    private GsmCellLocation gsmCell() {
        try {
            Object cell = telephony == null ? null : telephony.getCellLocation();
            return cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
        } catch (SecurityException noLocationPermission) {
            return null;
        }
    }
}
