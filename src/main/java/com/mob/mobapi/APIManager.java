/*
 * Keeps API instances by name and creates them by reflection the first time any API is looked up
 * or listed. It also runs the blocking query of the server's service list on a separate thread.
 * Both lookup and listing lock the apis map, so loading and reading never overlap.
 */
package com.mob.mobapi;

import com.mob.tools.utils.ReflectHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APIManager {
	private HashMap<String, API> apis;

	public APIManager() {
		apis = new HashMap<String, API>();
		ApiLogger.init();
	}

	/** 加载所有的API */
	private void loadAPIs() {
		String[] names = new String[] { "Weather", "Cook", "Postcode",
				"Mobile", "Station", "IDCard", "Environment", "IPStore",
				"Ucache", "MobileLucky", "BankCard", "Calendar", "LaoHuangLi",
				"Health", "Marriage", "History", "Dream", "Idiom", "Dictionary",
				"Horoscope", "OilPrice", "Lottery", "WxArticle", "BoxOffice",
				"Gold", "Exchange", "GlobalStock", "UserCenter", "Sliver",
				"DomesticMetal", "IKToken", "TrainTickets", "Flight", "TiKu",
				"Car", "FootballLeague" };
		try {
			// Names are simple class names resolved against this package. A name whose instance
			// comes back null is skipped, but a thrown error ends the loop and leaves the
			// remaining names unloaded.
			ReflectHelper.importClass("com.mob.mobapi.apis.*");
			for (String name : names) {
				Object instantiation = ReflectHelper.newInstance(name);
				if (instantiation != null) {
					apis.put(name, (API) instantiation);
				}
			}
		} catch (Throwable t) {
			ApiLogger.getLogger().w(t);
		}
	}

	/** 根据API名称查找某一个API */
	public API findAPI(String apiName) {
		API api = null;
		synchronized (apis) {
			// If no class loaded, the map stays empty and each later lookup tries loading again.
			if (apis.size() <= 0)
				loadAPIs();
			api = apis.get(apiName);
		}
		return api;
	}

	/** 获取所有的API */
	public API[] listAPIs() {
		API[] arr = null;
		synchronized (apis) {
			if (apis.size() <= 0)
				loadAPIs();
			// An empty map gives null rather than an empty array, and element order follows
			// HashMap iteration, not the names list.
			if (apis.size() > 0) {
				arr = new API[apis.size()];
				int index = 0;
				for (Iterator<Map.Entry<String, API>> iter = apis.entrySet()
						.iterator(); iter.hasNext();) {
					Map.Entry<String, API> entry = iter.next();
					API api = entry.getValue();
					arr[index++] = api;
				}
			}
		}
		return arr;
	}

	/** 创建自定义的API */
	public CustomAPI newCustomAPI() {
		return new CustomAPI();
	}

	/**
	 * 查询所有支持的API服务
	 * 
	 * @return 所有支持的API服务列表
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> queryAPIs() throws Throwable {
		HashMap<String, Object> res = new HashMap<String, Object>();
		Thread t = new ApiQueryThread(this, "/api/query", res);
		t.start();
		// join makes this method block until the thread has stored its outcome under "res".
		t.join();
		Object obj = res.get("res");
		Throwable t1;
		Map<String, Object> listRes;
		// A stored Throwable is rethrown to the caller, a map yields its "result" entry, and
		// anything else gives null.
		if (obj != null && obj instanceof Throwable) {
			t1 = (Throwable) obj;
			throw t1;
		} else if (obj != null && obj instanceof Map) {
			listRes = (Map<String, Object>) obj;
			return (List<Map<String, Object>>) listRes.get("result");
		} else {
			return null;
		}
	}

}
