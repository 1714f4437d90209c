/*
 * Base class for API clients that send GET or POST requests to one host, parse the JSON reply and
 * report the outcome to an APICallback. Subclasses implement invoke and getName. startRequest
 * hands each call to a new RequestThread. requestGet and requestPost send the parameters, check
 * retCode through parseResponse, and pass either the result map or the Throwable to
 * callbackSuccess or callbackError. The NetworkHelper and Hashon are static, so every API instance
 * shares them.
 */
package com.mob.mobapi;

import com.landanor.linkservice.retrofit.ServerSetting;
import com.mob.MobSDK;
import com.mob.commons.MOBAPI;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** API基类 */
public abstract class API {
	protected static NetworkHelper networkHelper;
	protected static Hashon json;

	static {
		networkHelper = new NetworkHelper();
		json = new Hashon();
	}

	protected API() {
	}

	/**
	 * 获取公共参数
	 */
	protected final ArrayList<KVPair<String>> commonParams() {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// Each list starts with the app key and the device id from DeviceAuthorizer, and callers
		// append their own parameters after these two.
		String key = MobSDK.getAppkey();
		params.add(new KVPair<String>("key", key));
		String duid = DeviceAuthorizer.authorize(new MOBAPI());
		params.add(new KVPair<String>("duid", duid));
		return params;
	}

	/**
	 * 解析服务器返回的结果
	 * 
	 * @param res
	 *            服务器返回的结果
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> parseResponse(String res) throws Throwable {
		// Text that Hashon cannot turn into a map gives null, and the error message then carries
		// the raw reply.
		Map<String, Object> resMap = (Map<String, Object>) json.fromJson(res);
		if (resMap == null)
			throw new Throwable("response is illegal: " + res);
		// String.valueOf turns a missing retCode into the text "null", which fails the "200" check
		// like any other code. For example, retCode 20101 throws a Throwable whose message is the
		// JSON built by buildErrorJson.
		String retCode = String.valueOf(resMap.get("retCode"));
		if (!"200".equals(retCode))
			throw new Throwable(buildErrorJson(retCode));
		return resMap;
	}

	/**
	 * 回调对应的请求的错误
	 * 
	 * @param reqType
	 *            请求类型
	 * @param t
	 *            错误信息
	 * @param cb
	 *            错误回调函数
	 */
	protected final void callbackError(final int reqType, final Throwable t,
			final APICallback cb) {
		// Without a callback the error is only logged and nothing else is told.
		if (cb == null) {
			ApiLogger.getLogger().w(t);
		} else {
			UIHandler.sendEmptyMessage(0, new ErrorCallback(this, cb, reqType, t));
		}
	}

	/**
	 * 回调对应请求的结果
	 * 
	 * @param reqType
	 *            请求类型
	 * @param res
	 *            返回结果
	 * @param cb
	 *            结果回调函数
	 */
	protected final void callbackSuccess(final int reqType,
			final Map<String, Object> res, final APICallback cb) {
		UIHandler.sendEmptyMessage(0, new SuccessCallback(this, cb, reqType, res));
	}

	/** 开启请求线程 */
	protected final void startRequest(String uri, int reqType, APICallback cb,
			Object... params) {
		new RequestThread(this, uri, reqType, cb, params).start();
	}

	/**
	 * 发送Get请求
	 * 
	 * @param uri
	 *            访问的地址
	 * @param reqType
	 *            请求类型
	 * @param params
	 *            请求参数
	 * @param cb
	 *            请求结果回调函数
	 */
	protected final void requestGet(String uri, int reqType,
			ArrayList<KVPair<String>> params, APICallback cb) {
		try {
			String url = ServerSetting.url("https://apicloud.mob.com" + uri);
			String res = networkHelper.httpGet(url, params, null, null);
			Map<String, Object> resMap = parseResponse(res);
			callbackSuccess(reqType, resMap, cb);
		} catch (Throwable t) {
			callbackError(reqType, t, cb);
		}
	}

	/**
	 * 发送Post请求
	 * 
	 * @param uri
	 *            访问的地址
	 * @param reqType
	 *            请求类型
	 * @param params
	 *            请求参数
	 * @param filePath
	 *            文件路径
	 * @param cb
	 *            请求结果回调函数
	 */
	protected final void requestPost(String uri, int reqType,
			ArrayList<KVPair<String>> params, KVPair<String> filePath,
			APICallback cb) {
		try {
			String url = ServerSetting.url("https://apicloud.mob.com" + uri);
			String res = networkHelper
					.httpPost(url, params, filePath, null, null);
			Map<String, Object> resMap = parseResponse(res);
			callbackSuccess(reqType, resMap, cb);
		} catch (Throwable t) {
			callbackError(reqType, t, cb);
		}
	}


	/** 调用某个请求，必须由子类来实现 */
	protected abstract boolean invoke(int reqType, APICallback cb,
			Object... params);

	/** 获取API名称 */
	public abstract String getName();

	/**
	 * 获取错误信息
	 * 
	 * @param code
	 *            要转化错误码
	 */
	protected final String buildErrorJson(String code) {
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("retCode", code);
		try {
			// The message comes from an Android string resource named after the code, so code
			// 20101 looks up "mobapi_error_desc_20101". When no such resource exists, rid is not
			// positive and the JSON carries only retCode.
			String name = "mobapi_error_desc_" + code;
			int rid = ResHelper.getStringRes(MobSDK.getContext(), name);
			if (rid > 0) {
				msg.put("msg", MobSDK.getContext().getString(rid));
			}
		} catch (Throwable t) {
			ApiLogger.getLogger().w(t);
		}
		return json.fromHashMap(msg);
	}

}
