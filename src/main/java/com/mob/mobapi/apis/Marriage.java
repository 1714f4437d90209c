/*
 * Sends a marriage-day query built from two date and hour pairs. queryMarriage queues ACTION_QUERY
 * with four strings, and invoke forwards them to requestMarriageDay. That method adds each string
 * as its own parameter to the common parameters for a GET request.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class Marriage extends API {

	public static final String NAME = "Marriage";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryMarriage(String menDate, String menHour, String womanDate
			, String womanHour, APICallback callback) {
		startRequest("/appstore/marriage/day", ACTION_QUERY, callback, menDate, menHour, womanDate, womanHour);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				// The four casts depend on the order menDate, menHour, womanDate, womanHour used
				// in queryMarriage; reordering either side swaps the values sent.
				requestMarriageDay((String) args[0], (String) args[1],
						(String) args[2], (String) args[3], callback);
				return true;
			}
		}
		return false;
	}

	private void requestMarriageDay(String menDate, String menHour, String womanDate
			, String womanHour, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("menDate", menDate));
		params.add(new KVPair<>("menHour", menHour));
		params.add(new KVPair<>("womanDate", womanDate));
		params.add(new KVPair<>("womanHour", womanHour));
		requestGet("/appstore/marriage/day", ACTION_QUERY, params, callback);
	}

}
