/*
 * Supplies the inherited log collector with this SDK's tag and version code; the ApiLogger given
 * is only stored.
 */
package com.mob.mobapi;

import com.mob.commons.MOBAPI;
import com.mob.commons.logcollector.LogsCollector;

class ApiLogsCollector extends LogsCollector {
	final ApiLogger logger;

	ApiLogsCollector(ApiLogger logger) {
		this.logger = logger;
	}

	@Override
	protected String getSDKTag() {
		return "MOBAPI";
	}

	@Override
	protected int getSDKVersion() {
		return MOBAPI.SDK_VERSION_CODE;
	}

}
