// A small replacement for MobCommons' MOBAPI product, written for this project.
package com.mob.commons;

public class MOBAPI implements MobProduct {
    public static int SDK_VERSION_CODE = 1;
}
