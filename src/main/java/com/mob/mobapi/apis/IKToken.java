/*
 * Wraps two word-analyzer endpoints: one lists categories and one analyzes a piece of text. Each
 * public method queues its action code and arguments through startRequest. invoke maps the code to
 * a private builder, which adds its fields to the common parameters before the GET request.
 */
package com.mob.mobapi.apis;

import android.text.TextUtils;
import android.util.Base64;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class IKToken extends API {

	public static final String NAME = "IKToken";
	public static final int ACTION_CATEGORY = 1;
	public static final int ACTION_ANALYZE = 2;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryWordCategory(APICallback callback) {
		startRequest("/word/analyzer/category", ACTION_CATEGORY, callback);
	}

	public void analyzeWord(String type, String text, APICallback callback) {
		startRequest("/word/analyzer", ACTION_ANALYZE, callback, type, text);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_CATEGORY: {
				requestWordCategory(callback);
				return true;
			}
			case ACTION_ANALYZE: {
				// args[0] is the type and args[1] the text, the order in which analyzeWord passes
				// them; swapping either side swaps what is sent.
				requestWordAnalysis((String) args[0], (String) args[1], callback);
				return true;
			}
		}
		return false;
	}

	private void requestWordCategory(APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		requestGet("/word/analyzer/category", ACTION_CATEGORY, params, callback);
	}

	private void requestWordAnalysis(String category, String text, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		// A null or empty category leaves out the type parameter entirely rather than sending an
		// empty value.
		if (!TextUtils.isEmpty(category)) {
			params.add(new KVPair<>("type", category));
		}
		// the text is sent Base64-encoded; on failure the raw text is sent
		if (!TextUtils.isEmpty(text)) {
			String encodeText = text;
			try {
				// NO_WRAP keeps the encoded output free of line breaks, so long text still forms a
				// single parameter value.
				encodeText = Base64.encodeToString(text.getBytes("utf-8"), Base64.NO_WRAP);
			} catch (Throwable e) {}

			params.add(new KVPair<>("text", encodeText));
		}
		requestGet("/word/analyzer", ACTION_ANALYZE, params, callback);
	}

}
