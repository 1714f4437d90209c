/*
 * Fetches the service list on its own thread, using a new CustomAPI only for the common parameters
 * and the reply check. The outcome, either the parsed map or the caught Throwable, goes into the
 * caller's map under "res" instead of being thrown.
 */
package com.mob.mobapi;

import com.landanor.linkservice.retrofit.ServerSetting;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

// 查询API列表的线程
class ApiQueryThread extends Thread {

	final APIManager manager;
	final HashMap result;

	ApiQueryThread(APIManager manager, String threadName,
			HashMap<String, Object> result) {
		super(threadName);
		this.manager = manager;
		this.result = result;
	}

	@Override
	public void run() {
		try {
			API api = manager.newCustomAPI();
			ArrayList<KVPair<String>> params = api.commonParams();
			String res = new NetworkHelper().httpGet(
					ServerSetting.url("https://apicloud.mob.com/api/query"), params, null, null);
			result.put("res", api.parseResponse(res));
		} catch (Throwable t) {
			result.put("res", t);
		}
	}

}
