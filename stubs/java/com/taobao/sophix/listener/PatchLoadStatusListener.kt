// A small replacement for Sophix's PatchLoadStatusListener, written for this project.
package com.taobao.sophix.listener

interface PatchLoadStatusListener {
    fun onLoad(mode: Int, code: Int, info: String?, handlerCode: Int)
}
