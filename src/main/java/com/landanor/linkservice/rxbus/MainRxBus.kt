/*
 * Hands out one shared Bus, created on first get() through the holder object.
 */
package com.landanor.linkservice.rxbus

import com.hwangjr.rxbus.Bus

class MainRxBus private constructor(){
    private object BusHolder {
        val bus = Bus()
    }

    companion object {
        fun get(): Bus = BusHolder.bus
    }
}
