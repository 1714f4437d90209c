// A small replacement for MobCommons' MobProduct, written for this project: marks a Mob SDK product.
package com.mob.commons;

public interface MobProduct {
}
