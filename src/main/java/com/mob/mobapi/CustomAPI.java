package com.mob.mobapi;

import com.mob.tools.network.KVPair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 自定义API */
public final class CustomAPI extends API {
	/**
	 * Also used as the request path prefix, e.g. reqType 3 gives "CustomAPI/3".
	 */
	public static final String NAME = "CustomAPI";

	/** 发送GET请求 */
	private final void sendGet(int reqType, String uri,
			HashMap<String, String> params, APICallback cb) {
		// Common key and duid come first; caller params are added after them, so same-named keys
		// appear twice.
		ArrayList<KVPair<String>> tmpParams = commonParams();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				tmpParams.add(new KVPair<String>(e.getKey(), e.getValue()));
			}
		}
		requestGet(uri, reqType, tmpParams, cb);
	}

	/**
	 * 发送Post请求
	 * 
	 * @param reqType
	 *            请求类型
	 * @param uri
	 *            访问的地址
	 * @param params
	 *            请求的参数
	 * @param fileKey
	 *            文件对应的key
	 * @param file
	 *            文件
	 * @param cb
	 *            回调方法
	 */
	private final void sendPost(int reqType, String uri,
			HashMap<String, String> params, String fileKey, File file,
			APICallback cb) {
		ArrayList<KVPair<String>> tmpParams = commonParams();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				tmpParams.add(new KVPair<String>(e.getKey(), e.getValue()));
			}
		}
		// With no file the post is sent as plain form fields; the file is passed by absolute path.
		requestPost(uri, reqType, tmpParams, file == null ? null
				: new KVPair<String>(fileKey, file.getAbsolutePath()), cb);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final boolean invoke(int reqType, APICallback cb,
			Object... params) {
		// params layout is [method, uri, query map] and, for POST only, [fileKey, file] at indexes
		// 3 and 4.
		String method = (String) params[0];
		String fileKey = null;
		File file = null;
		HashMap<String, String> tmpParams = (HashMap<String, String>) params[2];
		if ("POST".equals(method)) {
			fileKey = (String) params[3];
			file = (File) params[4];
		}

		// A method other than GET or POST sends nothing yet still returns true.
		if ("GET".equals(method)) {
			sendGet(reqType, String.valueOf(params[1]), tmpParams, cb);
		} else if ("POST".equals(method)) {
			sendPost(reqType, String.valueOf(params[1]), tmpParams, fileKey,
					file, cb);
		}

		return true;
	}

	/**
	 * 发送Get请求
	 * 
	 * @param uri
	 *            访问的地址
	 * @param reqType
	 *            请求类型
	 * @param params
	 *            请求的参数
	 * @param cb
	 *            请求结果回调函数
	 */
	public final void get(String uri, HashMap<String, String> params,
			int reqType, APICallback cb) {
		Object[] p = { "GET", uri, params };
		// The first argument is the request path, not the caller's uri; the uri travels inside p.
		startRequest(NAME + "/" + reqType, reqType, cb, p);
	}

	/**
	 * 发送Post请求
	 * 
	 * @param uri
	 *            访问的地址
	 * @param params
	 *            请求的参数
	 * @param reqType
	 *            请求类型
	 * @param cb
	 *            请求结果回调函数
	 */
	public final void post(String uri, HashMap<String, String> params,
			int reqType, APICallback cb) {
		// Same as a file post with null fileKey and file, so no multipart part is added.
		post(uri, params, null, null, reqType, cb);
	}

	/**
	 * 发送带文件的Post请求
	 * 
	 * @param uri
	 *            访问的地址
	 * @param params
	 *            请求的参数
	 * @param fileKey
	 *            文件对应的key
	 * @param file
	 *            要上传的文件
	 * @param reqType
	 *            请求类型
	 * @param cb
	 *            请求结果回调函数
	 */
	public final void post(String uri, HashMap<String, String> params,
			String fileKey, File file, int reqType, APICallback cb) {
		Object[] p = { "POST", uri, params, fileKey, file };
		startRequest(NAME + "/" + reqType, reqType, cb, p);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
