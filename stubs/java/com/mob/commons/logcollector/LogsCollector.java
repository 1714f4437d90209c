// A small replacement for MobCommons' LogsCollector, written for this project: the base an SDK's collector names itself through.
package com.mob.commons.logcollector;

public abstract class LogsCollector {
    protected abstract String getSDKTag();

    protected abstract int getSDKVersion();
}
