/*
 * Fetches two silver price feeds, futures and spot, and neither takes inputs. queryFuture and
 * querySpot queue their action codes, and invoke maps each code to a private method. Each method
 * sends only the common parameters to its own path.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class Sliver extends API {

	public static final String NAME = "Sliver";
	public static final int ACTION_FUTURE = 1;
	public static final int ACTION_SPOT = 2;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryFuture(APICallback callback) {
		startRequest("/finance/silver/shfuture/query", ACTION_FUTURE, callback);
	}

	public void querySpot(APICallback callback) {
		startRequest("/gold/silver/spot/query", ACTION_SPOT, callback);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		// Each code has its own builder because the two feeds live on unrelated paths; any other
		// code returns false.
		switch (action) {
			case ACTION_FUTURE: {
				requestFutureResult(callback);
				return true;
			}
			case ACTION_SPOT: {
				requestSpotResult(callback);
				return true;
			}
		}
		return false;
	}

	private void requestFutureResult(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/finance/silver/shfuture/query", ACTION_FUTURE, params, callback);
	}

	private void requestSpotResult(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/gold/silver/spot/query", ACTION_SPOT, params, callback);
	}

}
