/*
 * Fetches the entry for one day. queryLaoHuangLi queues ACTION_QUERY with the date string, and
 * invoke routes it to queryByDate. queryByDate sends the date unchanged as the date parameter
 * beside the common parameters.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class LaoHuangLi extends API {

	public static final String NAME = "LaoHuangLi";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryLaoHuangLi(String date, APICallback callback) {
		startRequest("/appstore/laohuangli/day", ACTION_QUERY, callback, date);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				queryByDate((String) args[0], callback);
				return true;
			}
		}
		return false;
	}

	private void queryByDate(String date, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		// The date string is passed through as given; no format check or conversion happens here.
		params.add(new KVPair<>("date", date));
		requestGet("/appstore/laohuangli/day", ACTION_QUERY, params, callback);
	}

}
