/*
 * Turns a transparent push payload into a local notification and an in-app bus event. The payload
 * bytes are decoded as UTF-8 JSON, and its "id" is mapped to a PushMessageCode. That code chooses
 * the activity to open and the extras key for "objectId". A remote-login code first logs the user
 * out and, if the app is visible, shows a dialog instead of notifying. The notification channel is
 * created before every notify call, because the builder refers to that channel's id.
 */
package com.landanor.linkservice.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.igexin.sdk.message.GTTransmitMessage
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.PushMessage
import com.landanor.linkservice.ui.base.LoginHintDialogActivity

import org.jetbrains.anko.runOnUiThread

class CustomerPushService : AbstractPushService() {

    override fun onReceiveMessageData(context: Context, message: GTTransmitMessage?) {
        // A null message or payload leaves payloadJson null; Gson then returns null and
        // the message is ignored.
        val payloadJson = message?.payload?.let { String(it, Charsets.UTF_8) }
        val jsonObj = Gson().fromJson(payloadJson, JsonObject::class.java) ?: return

        Log.d("CustomerPushService", "onReceiveMessageData: $payloadJson")

        // Each missing field falls back: title to the app name, text to a fixed prompt, and id to
        // "". parseFrom turns "" into INVALID, which opens MainActivity. For example,
        // {"id":"30001","objectId":7} gives LEAVE_APPROVE, which opens LeaveDetailActivity with
        // leaveId=7.
        val title = if (jsonObj.has("title")) jsonObj["title"].asString else getString(R.string.app_name)
        val context1 = if (jsonObj.has("context")) jsonObj["context"].asString else "你收到一条消息"
        val id = if (jsonObj.has("id")) jsonObj["id"].asString else ""

        // On API 26+ a notification posted to a channel that doesn't exist is not shown, so the
        // channel must be in place before notify.
        createNotificationChannel()

        val code = PushMessageCode.parseFrom(id)
        if (code == PushMessageCode.OFFSITE_LOGIN) {
            //异地登录
            AuthManager.quitLogin(context)
            // The dialog path returns before the bus event and notification. When the app is in
            // the background, control falls through and posts a notification that opens
            // SplashActivity.
            if ((context.applicationContext as MyApplication).isApplicationVisible()) {
                LoginHintDialogActivity.showLoginDialog(applicationContext)
                return
            }
        }

        // The bus post is queued to the main thread, so it can run after the notification below
        // has been posted.
        runOnUiThread {
            MainRxBus.get().post(PushMessage(code))
        }
        val intent = Intent(context, code.getTargetActivityClass()).apply {
            if (jsonObj.has("objectId")) {
                // "objectId" is read as an Int. Codes without a dedicated key store it under
                // "dump_key".
                putExtras(code.getExtras(jsonObj["objectId"].asInt))
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Request code 1 is fixed, so a new notification's PendingIntent takes this intent's extras.
        val pendingIntent = PendingIntent.getActivity(context, 1,
                intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // "HoldingWork" must match the channel id used in createNotificationChannel.
        val notify = NotificationCompat.Builder(context, "HoldingWork")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(context1)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build()

        val notificationManager = NotificationManagerCompat.from(context)
        // The notification id is fixed at 1, so each new push replaces the previous notification
        // instead of stacking.
        notificationManager.notify(1, notify)


    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "待办事项"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The channel id here is the same one the builder in onReceiveMessageData uses. High
            // importance is what lets the notification appear as a heads-up.
            val channel = NotificationChannel("HoldingWork", name, importance)
            channel.lightColor = Color.RED
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
