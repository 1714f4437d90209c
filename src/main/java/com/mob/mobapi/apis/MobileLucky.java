/*
 * Queries a result for a mobile number. queryMobileLucky queues ACTION_QUERY with the number, and
 * invoke routes it to queryByMobile. queryByMobile sends the number as the mobile parameter
 * alongside the common parameters.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class MobileLucky extends API {

	public static final String NAME = "MobileLucky";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryMobileLucky(String mobile, APICallback callback) {
		startRequest("/appstore/lucky/mobile/query", ACTION_QUERY, callback, mobile);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				queryByMobile((String) args[0], callback);
				return true;
			}
		}
		return false;
	}

	private void queryByMobile(String mobile, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		// The number is sent as given, with no trimming or format check in this class.
		params.add(new KVPair<>("mobile", mobile));
		requestGet("/appstore/lucky/mobile/query", ACTION_QUERY, params, callback);
	}

}
