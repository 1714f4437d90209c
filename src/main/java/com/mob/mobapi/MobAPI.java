/*
 * Static entry point that creates one APIManager on first use and forwards each lookup, listing
 * and query to it. getCustomAPI returns a new CustomAPI on every call.
 */
package com.mob.mobapi;

import java.util.List;
import java.util.Map;

/** API入口类 */
public class MobAPI {

	private static APIManager manager;

	/**
	 * Because the manager is made lazily, its constructor's ApiLogger.init runs only when a method
	 * here is first called.
	 */
	private static void ensureInit() {
		if (manager == null) {
			manager = new APIManager();
		}
	}

	/**
	 * 查找对应的API
	 * 
	 * @param apiName
	 *            要查找的API类的名称
	 */
	public static API getAPI(String apiName) {
		ensureInit();
		return manager.findAPI(apiName);
	}

	/** 获取自定义API */
	public static CustomAPI getCustomAPI() {
		ensureInit();
		return manager.newCustomAPI();
	}

	/** 获取所有的API */
	public static API[] listAPI() {
		ensureInit();
		return manager.listAPIs();
	}

	/**
	 * 查询所有支持的服务
	 * 
	 * @return 支持的服务列表
	 */
	public static List<Map<String, Object>> queryAPIs() throws Throwable {
		ensureInit();
		return manager.queryAPIs();
	}

}
