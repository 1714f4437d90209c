// A small replacement for MobAPI's Weather API, written for this project.
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class Weather extends API {

	public static final String NAME = "Weather";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryByCityName(String city, APICallback callback) {
		startRequest("/v1/weather/query", ACTION_QUERY, callback, city);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				queryByCity((String) args[0], callback);
				return true;
			}
		}
		return false;
	}

	private void queryByCity(String city, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("city", city));
		requestGet("/v1/weather/query", ACTION_QUERY, params, callback);
	}

}
