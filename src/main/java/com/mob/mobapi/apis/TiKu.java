/*
 * Queries question banks: two paged subject banks, a category list, and a paged bank for one
 * category. Public methods queue an action code and arguments via startRequest. invoke casts the
 * arguments back by position and routes each code to a private builder, which adds its fields to
 * the common parameters and sends a GET request.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class TiKu extends API {

	public static final String NAME = "TiKu";
	public static final int ACTION_KEMU1 = 1;
	public static final int ACTION_KEMU4 = 2;
	public static final int ACTION_SHITIKU_CATEGORY = 3;
	public static final int ACTION_SHITIKU = 4;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryKeMu1(int page, int size, APICallback callback) {
		startRequest("/tiku/kemu1/query", ACTION_KEMU1, callback, page, size);
	}

	public void queryKeMu4(int page, int size, APICallback callback) {
		startRequest("/tiku/kemu4/query", ACTION_KEMU4, callback, page, size);
	}

	public void queryShiTiKuCategory(APICallback callback) {
		startRequest("/tiku/shitiku/category/query", ACTION_SHITIKU_CATEGORY, callback);
	}

	public void queryShiTiKu(String categoryId, int page, int size, APICallback callback) {
		startRequest("/tiku/shitiku/query", ACTION_SHITIKU, callback, categoryId, page, size);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_KEMU1:
			// KEMU1 and KEMU4 share one builder. The action code is passed on so the builder can
			// pick the path and report the right action.
			case ACTION_KEMU4: {
				// page and size arrive as Integer because the public methods pass ints, which are
				// boxed into the Object array.
				requestKemu(action, (Integer) args[0], (Integer) args[1], callback);
				return true;
			}

			case ACTION_SHITIKU_CATEGORY: {
				requestShiTiKuCategories(callback);
				return true;
			}

			case ACTION_SHITIKU: {
				requestShiTiKu((String) args[0], (Integer) args[1], (Integer) args[2], callback);
				return true;
			}
		}
		return false;
	}

	private void requestKemu(int action, int page, int size, APICallback callback) {
		// default to the first page of 10 items
		if (page < 1) {
			page = 1;
		}
		if (size < 1) {
			size = 10;
		}
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("page", String.valueOf(page)));
		params.add(new KVPair<>("size", String.valueOf(size)));
		// Any action other than ACTION_KEMU1 maps to the kemu4 path; only the two shared codes
		// reach here.
		String uri = (action == ACTION_KEMU1) ? "/tiku/kemu1/query" : "/tiku/kemu4/query";
		requestGet(uri, action, params, callback);
	}

	private void requestShiTiKu(String categoryId, int page, int size, APICallback callback) {
		// Same clamping as requestKemu: page 0 becomes 1 and size -3 becomes 10, while page 4 with
		// size 20 passes through unchanged.
		if (page < 1) {
			page = 1;
		}
		if (size < 1) {
			size = 10;
		}
		ArrayList<KVPair<String>> params = commonParams();
		// categoryId goes out under cid exactly as given.
		params.add(new KVPair<>("cid", categoryId));
		params.add(new KVPair<>("page", String.valueOf(page)));
		params.add(new KVPair<>("size", String.valueOf(size)));
		requestGet("/tiku/shitiku/query", ACTION_SHITIKU, params, callback);
	}

	private void requestShiTiKuCategories(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/tiku/shitiku/category/query", ACTION_SHITIKU_CATEGORY, params, callback);
	}

}
