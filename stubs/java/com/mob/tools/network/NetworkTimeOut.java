// A small replacement for MobTools' NetworkTimeOut, written for this project.
package com.mob.tools.network;

/** Timeouts in milliseconds for one request. */
public class NetworkTimeOut {
    public int connectionTimeout = 10000;
    public int readTimeout = 20000;
}
