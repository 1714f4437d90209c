/*
 * Handles the push SDK's service callbacks for a subclass that supplies the message handling. Most
 * callbacks only write a debug log. When a client id arrives, it goes to bindClientId, which sends
 * it to the server through AppClient.apiStore.bindPushCid. The outcome of that request goes to two
 * shared consumers whose handlers have empty bodies.
 */
package com.landanor.linkservice.push

import android.content.Context
import android.util.Log

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.retrofit.AppClient

import io.reactivex.functions.Consumer

abstract class AbstractPushService : GTIntentService() {



    override fun onReceiveServicePid(p0: Context?, p1: Int) {
        Log.d("CustomerPushService", "onReceiveServicePid")
    }

    /**
     * The SDK hands over the client id here, which is the only path that leads to the server bind
     * call.
     */
    override fun onReceiveClientId(p0: Context?, p1: String?) {
        Log.d("CustomerPushService", "onReceiveClientId: $p1")
        bindClientId(p1)
    }

    override fun onReceiveOnlineState(p0: Context?, p1: Boolean) {
    }

    override fun onReceiveCommandResult(p0: Context?, p1: GTCmdMessage?) {
        Log.d("CustomerPushService", "onReceiveCommandResult")
    }

    override fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?) {
        Log.d("CustomerPushService", "onNotificationMessageArrived")
    }

    override fun onNotificationMessageClicked(p0: Context?, p1: GTNotificationMessage?) {
        Log.d("CustomerPushService", "onNotificationMessageClicked")
    }

    /**
     * A null id sends no request. Each non-null id starts its own request, so repeated callbacks
     * bind again.
     */
    private fun bindClientId(clientId: String?) {
        if (clientId != null) {
            AppClient.apiStore.bindPushCid(clientId).subscribe(SuccessConsumer.successConsumer, ErrorConsumer.errorConsumer)
        }
    }

    /**
     * The private constructor means only the companion instance exists, so every bind call reuses
     * one consumer.
     */
    private class SuccessConsumer private constructor() : Consumer<HttpResponse<*>> {

        fun handleResponse(response: HttpResponse<*>?) {
        }

        @Throws(Exception::class)
        override fun accept(response: HttpResponse<*>) {
            handleResponse(response)
        }

        companion object {
            val successConsumer = SuccessConsumer()
        }
    }

    /**
     * This receives any failure of the bind request, so an error ends here instead of going
     * unhandled by the subscription.
     */
    private class ErrorConsumer private constructor() : Consumer<Throwable> {

        fun handleError(e: Throwable?) {
        }

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            handleError(throwable)
        }

        companion object {
            val errorConsumer = ErrorConsumer()
        }
    }

}
