/*
 * Covers two lottery endpoints: a list of lotteries and a results query for one lottery. Public
 * methods queue an action code and arguments via startRequest, and invoke routes each code to its
 * private request builder. Each builder adds its own fields to the common parameters before the
 * GET request.
 */
package com.mob.mobapi.apis;

import android.text.TextUtils;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class Lottery extends API {

	public static final String NAME = "Lottery";
	public static final int ACTION_QUERY = 1;
	public static final int ACTION_LIST = 2;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryLotteryList(APICallback callback) {
		startRequest("/lottery/list", ACTION_LIST, callback);
	}

	public void queryLotteryResults(String lotteryId, String lotteryTime, APICallback callback) {
		startRequest("/lottery/query", ACTION_QUERY, callback, lotteryId, lotteryTime);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				// args[0] is the lottery id and args[1] the time, matching the order in
				// queryLotteryResults.
				requestLotteryResults((String) args[0], (String) args[1], callback);
				return true;
			}
			case ACTION_LIST: {
				requestLotteryList(callback);
				return true;
			}
		}
		return false;
	}

	private void requestLotteryList(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/lottery/list", ACTION_LIST, params, callback);
	}

	private void requestLotteryResults(String lotteryId, String lotteryTime, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		// The id goes out under the parameter name name, not as an id field.
		params.add(new KVPair<>("name", lotteryId));
		// A null or empty time omits period, so the request names only the lottery.
		if (!TextUtils.isEmpty(lotteryTime)) {
			params.add(new KVPair<>("period", lotteryTime));
		}
		requestGet("/lottery/query", ACTION_QUERY, params, callback);
	}

}
