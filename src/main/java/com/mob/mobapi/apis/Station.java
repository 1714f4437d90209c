/*
 * Looks up details of a mobile base station from its cell identifiers. Callers either pass mcc,
 * mnc, lac and cid themselves or let the no-argument overload read them from the device. Both
 * overloads convert the values to strings and go through requestStation, which queues
 * ACTION_QUERY. invoke then hands the four strings to queryByCellInfo, which sends them as GET
 * parameters beside the common ones.
 */
package com.mob.mobapi.apis;

import com.mob.MobSDK;
import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.utils.DeviceHelper;

import java.util.ArrayList;

public class Station extends API {

	public static final String NAME = "Station";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void getBaseStationDetails(int mcc, int mnc, long lac, long cid, APICallback callback) {
		// All four numbers are turned into decimal strings here, so invoke can cast every argument
		// to String.
		requestStation(String.valueOf(mcc), String.valueOf(mnc), String.valueOf(lac), String.valueOf(cid), callback);
	}

	public void getBaseStationDetails(APICallback callback) {
		// MCC and MNC come back from DeviceHelper as strings and pass straight through; only the
		// lac and cell id need conversion.
		DeviceHelper deviceHelper = DeviceHelper.getInstance(MobSDK.getContext());
		requestStation(deviceHelper.getMCC(), deviceHelper.getMNC(), String.valueOf(deviceHelper.getCellLac()), String.valueOf(deviceHelper.getCellId()), callback);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				queryByCellInfo((String) args[0], (String) args[1],
						(String) args[2], (String) args[3], callback);
				return true;
			}
		}
		return false;
	}

	private void requestStation(String mcc, String mnc, String lac, String cid, APICallback callback) {
		startRequest("/station/query", ACTION_QUERY, callback, mcc, mnc, lac, cid);
	}

	private void queryByCellInfo(String mcc, String mnc, String lac, String cid, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("mcc", mcc));
		params.add(new KVPair<>("mnc", mnc));
		params.add(new KVPair<>("lac", lac));
		// The cid value is sent under the parameter name cell.
		params.add(new KVPair<>("cell", cid));
		requestGet("/station/query", ACTION_QUERY, params, callback);
	}

}
