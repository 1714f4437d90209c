/*
 * Wraps three postcode endpoints: listing the address tree, turning a postcode into an address,
 * and searching for a postcode by area and keyword. Each public method queues an action code and
 * its arguments through startRequest. invoke casts the arguments back by position and calls the
 * matching private builder, which adds fields to the common parameters before the GET request.
 */
package com.mob.mobapi.apis;

import android.text.TextUtils;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public final class Postcode extends API {

	public static final String NAME = "Postcode";
	public static final int ACTION_QUERY = 1;
	public static final int ACTION_PCD = 2;
	public static final int ACTION_SEARCH = 3;

	@Override
	public String getName() {
		return NAME;
	}

	public void listAddress(APICallback callback) {
		startRequest("/v1/postcode/pcd", ACTION_PCD, callback);
	}

	public void postcodeToAddress(String postcode, APICallback callback) {
		startRequest("/v1/postcode/query", ACTION_QUERY, callback, postcode);
	}

	public void addressToPostcode(String pid, int cid, int did, String word, APICallback callback) {
		startRequest("/v1/postcode/search", ACTION_SEARCH, callback, pid, cid, did, word);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_QUERY: {
				queryByCode((String) args[0], callback);
				return true;
			}

			case ACTION_PCD: {
				requestPcdList(callback);
				return true;
			}

			case ACTION_SEARCH: {
				// cid and did are read as Integer because addressToPostcode passes ints, which are
				// boxed into the Object array.
				requestSearch((String) args[0], (Integer) args[1], (Integer) args[2],
						(String) args[3], callback);
				return true;
			}
		}
		return false;
	}

	private void requestPcdList(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/v1/postcode/pcd", ACTION_PCD, params, callback);
	}

	private void requestSearch(String pid, int cid, int did, String word, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("pid", pid));
		// cid is always sent as its decimal string, even when zero or negative.
		params.add(new KVPair<>("cid", String.valueOf(cid)));
		// did is sent only when positive: did = 0 omits it, while did = 12 sends "12".
		if (did > 0) {
			params.add(new KVPair<>("did", String.valueOf(did)));
		}
		// A null or empty word leaves out the keyword parameter.
		if (!TextUtils.isEmpty(word)) {
			params.add(new KVPair<>("word", word));
		}
		requestGet("/v1/postcode/search", ACTION_SEARCH, params, callback);
	}

	private void queryByCode(String postcode, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("code", postcode));
		requestGet("/v1/postcode/query", ACTION_QUERY, params, callback);
	}

}
