/*
 * Wraps a result with a message, status flag, error code and nullable payload; toString prints all
 * four fields.
 */
package com.landanor.linkservice.pojo.http

data class HttpResponse<T>(
    val message: String = "",
    val status: Boolean = false,
    val errorCode: Int = 0,
    val data: T?
) {
    override fun toString(): String {
        return "HttpResponse{message='$message', status=$status, errorCode=$errorCode, data=$data}"
    }
}
