/*
 * Looks up an IP address. queryIPStore queues ACTION_QUERY with the address, and invoke sends that
 * action to queryByIp. queryByIp adds the address as the ip parameter to the common parameters for
 * a GET request.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class IPStore extends API {

	public static final String NAME = "IPStore";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryIPStore(String ip, APICallback callback) {
		startRequest("/ip/query", ACTION_QUERY, callback, ip);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				queryByIp((String) args[0], callback);
				return true;
			}
		}
		// Unrecognized action codes fall through to false.
		return false;
	}

	private void queryByIp(String ip, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("ip", ip));
		requestGet("/ip/query", ACTION_QUERY, params, callback);
	}

}
