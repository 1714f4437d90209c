/*
 * Resolves a phone number to an address. phoneNumberToAddress queues ACTION_ADDRESS with the
 * number, and invoke passes it to queryByPhone. queryByPhone adds the number as the phone
 * parameter to the common parameters for a GET on the v1 path.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

/**
 * Declared final, so no subclass can override its action handling.
 */
public final class Mobile extends API {

	public static final String NAME = "Mobile";
	public static final int ACTION_ADDRESS = 1;

	@Override
	public String getName() {
		return NAME;
	}

	public void phoneNumberToAddress(String phone, APICallback callback) {
		startRequest("/v1/mobile/address/query", ACTION_ADDRESS, callback, phone);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_ADDRESS: {
				queryByPhone((String) args[0], callback);
				return true;
			}
		}
		return false;
	}

	private void queryByPhone(String phone, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("phone", phone));
		requestGet("/v1/mobile/address/query", ACTION_ADDRESS, params, callback);
	}

}
