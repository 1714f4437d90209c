/*
 * Client for a remote key-value store organized into tables. It can put, get, delete and count
 * entries, page through a table, and list all tables. Each public method queues one of six action
 * codes with its arguments through startRequest. invoke casts the arguments back by position and
 * either calls a private builder or, for the table list, sends the common parameters directly.
 * Every action, writes and deletes included, goes out as a GET request.
 */
package com.mob.mobapi.apis;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.tools.network.KVPair;

import java.util.ArrayList;

public class Ucache extends API {

	public static final String NAME = "Ucache";
	/**
	 * Action codes run from 1 to 6, and invoke switches on these values, so each must stay
	 * distinct.
	 */
	public static final int ACTION_PUT = 1;
	public static final int ACTION_GET = 2;
	public static final int ACTION_GETALL = 3;
	public static final int ACTION_COUNT = 4;
	public static final int ACTION_DEL = 5;
	public static final int ACTION_GETALL_TABLE = 6;

	@Override
	public String getName() {
		return NAME;
	}

	public void queryUcachePut(String table, String key, String value, APICallback callback) {
		startRequest("/ucache/put", ACTION_PUT, callback, table, key, value);
	}

	public void queryUcacheGet(String table, String key, APICallback callback) {
		startRequest("/ucache/get", ACTION_GET, callback, table, key);
	}

	public void queryUcacheGetAll(String table, int page, int size, APICallback callback) {
		startRequest("/ucache/getall", ACTION_GETALL, callback, table, page, size);
	}

	public void queryUcacheCount(String table, APICallback callback) {
		startRequest("/ucache/count", ACTION_COUNT, callback, table);
	}

	public void delUcache(String table, String key, APICallback callback) {
		startRequest("/ucache/del", ACTION_DEL, callback, table, key);
	}

	public void queryUcacheGetAllTable(APICallback callback) {
		startRequest("/ucache/table/getall", ACTION_GETALL_TABLE, callback);
	}

	@Override
	protected boolean invoke(int action, APICallback callback, Object... args) {
		switch (action) {
			case ACTION_PUT: {
				// The casts follow the order queryUcachePut uses: table, key, value.
				requestPut((String) args[0], (String) args[1], (String) args[2], callback);
				return true;
			}

			case ACTION_GET: {
				requestValue((String) args[0], (String) args[1], callback);
				return true;
			}

			case ACTION_GETALL: {
				// page and size are read as Integer because queryUcacheGetAll passes ints, which
				// are boxed.
				requestGetAll((String) args[0], (Integer) args[1], (Integer) args[2], callback);
				return true;
			}

			case ACTION_COUNT: {
				requestCount((String) args[0], callback);
				return true;
			}

			case ACTION_DEL: {
				requestDel((String) args[0], (String) args[1], callback);
				return true;
			}

			case ACTION_GETALL_TABLE: {
				// This action has no builder, because the table list needs only the common
				// parameters.
				requestGet("/ucache/table/getall", ACTION_GETALL_TABLE, commonParams(), callback);
				return true;
			}
		}
		return false;
	}

	private void requestGetAll(String table, int page, int size, APICallback callback) {
		// A page below 1 becomes 1 and a size below 1 becomes 10, so page 0 with size 0 asks for
		// page 1 of 10 entries.
		if (page < 1) {
			page = 1;
		}
		if (size < 1) {
			size = 10;
		}
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("table", table));
		params.add(new KVPair<>("page", String.valueOf(page)));
		params.add(new KVPair<>("size", String.valueOf(size)));
		requestGet("/ucache/getall", ACTION_GETALL, params, callback);
	}

	private void requestCount(String table, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("table", table));
		requestGet("/ucache/count", ACTION_COUNT, params, callback);
	}

	private void requestValue(String table, String key, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("table", table));
		// Keys go out under k here, as they do in requestPut and requestDel.
		params.add(new KVPair<>("k", key));
		requestGet("/ucache/get", ACTION_GET, params, callback);
	}

	private void requestPut(String table, String key, String value, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("table", table));
		params.add(new KVPair<>("k", key));
		// Key and value travel as query parameters of the GET request, under k and v.
		params.add(new KVPair<>("v", value));
		requestGet("/ucache/put", ACTION_PUT, params, callback);
	}

	private void requestDel(String table, String key, APICallback callback) {
		ArrayList<KVPair<String>> params = commonParams();
		params.add(new KVPair<>("table", table));
		params.add(new KVPair<>("k", key));
		requestGet("/ucache/del", ACTION_DEL, params, callback);
	}

}
