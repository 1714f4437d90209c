/*
 * Queries an idiom by name. queryIdiom queues ACTION_QUERY with the name, and invoke hands that
 * action to queryByName. queryByName adds the name as the name parameter to the common parameters
 * and sends a GET request on the same path.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class Idiom extends API {

	public static final String NAME = "Idiom";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryIdiom(String name, APICallback callback) {
		startRequest("/appstore/idiom/query", ACTION_QUERY, callback, name);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				// The cast relies on queryIdiom passing the name as the only argument.
				queryByName((String) args[0], callback);
				return true;
			}
		}
		return false;
	}

	private void queryByName(String name, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("name", name));
		requestGet("/appstore/idiom/query", ACTION_QUERY, params, callback);
	}

}
