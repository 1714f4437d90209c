/*
 * Requests province oil prices and takes no inputs. queryOilPrice queues ACTION_QUERY, invoke
 * routes it to queryProvincePrice, and that method sends only the common parameters in a GET
 * request.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class OilPrice extends API {

	public static final String NAME = "OilPrice";
	public static final int ACTION_QUERY = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryOilPrice(APICallback callback) {
		startRequest("/oil/price/province/query", ACTION_QUERY, callback);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				// No args are read, since queryOilPrice passes none.
				queryProvincePrice(callback);
				return true;
			}
		}
		return false;
	}

	private void queryProvincePrice(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/oil/price/province/query", ACTION_QUERY, params, callback);
	}

}
