/*
 * Looks up an identity card number. queryIDCard queues ACTION_QUERY with the number, and invoke
 * routes that action to queryByCardNo. queryByCardNo sends the number as the cardno GET parameter,
 * added to the shared common parameters.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class IDCard extends API {

	public static final String NAME = "IDCard";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryIDCard(String idCardNo, APICallback callback) {
		startRequest("/idcard/query", ACTION_QUERY, callback, idCardNo);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		// Only ACTION_QUERY is handled; any other code returns false.
		switch (action) {
			case ACTION_QUERY: {
				queryByCardNo((String) args[0], callback);
				return true;
			}
		}
		return false;
	}

	private void queryByCardNo(String idCardNo, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("cardno", idCardNo));
		requestGet("/idcard/query", ACTION_QUERY, params, callback);
	}

}
