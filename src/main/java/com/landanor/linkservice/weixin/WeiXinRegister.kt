/*
 * Holds one WeChat API handle for sharing mini-program cards to chats and web links to the
 * timeline. registerToWeiXin must run first, because it creates the handle, and a share called
 * before it throws on the uninitialized lateinit api. Each share builds a media object and
 * attaches a JPEG thumbnail that compressBitmap shrinks below a byte limit. It then wraps the
 * message in a request tagged with the current time and logs whether sendReq accepted it.
 */
package com.landanor.linkservice.weixin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.landanor.linkservice.R

import java.io.ByteArrayOutputStream

object WeiXinRegister {

    private lateinit var api: IWXAPI


    /**
     * Encodes the bitmap, or the launcher icon when it is null, as JPEG at quality 100, 90, 80 and
     * so on, resetting the buffer each pass, until the output is smaller than maxSize bytes; once
     * quality reaches zero or below, it encodes the launcher icon instead.
     */
    private fun compressBitmap(context: Context, bitmap: Bitmap?, maxSize: Int): ByteArray {
        val defaultBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round)
        var bmp = bitmap ?: defaultBitmap
        val baos = ByteArrayOutputStream()
        var options = 100
        do {
            baos.reset()

            if (options <= 0) {
                bmp = defaultBitmap
            }
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos)
            options -= 10
        } while (baos.size() >= maxSize)
        return baos.toByteArray()
    }

    /**
     * 注册到微信
     */
    fun registerToWeiXin(context: Context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID, true)
        api.registerApp("YOUR_WX_APP_ID")
    }

    fun shareMiniProgram(context: Context, path: String, title: String, desc: String, backCompatibleUrl: String, cover: Bitmap? = null) {
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = backCompatibleUrl // 兼容低版本的网页链接
        miniProgramObj.miniprogramType=0 // 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ORIGINAL_ID"     // 小程序原始id
        miniProgramObj.path = path            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
        val wxMediaMessage = WXMediaMessage(miniProgramObj)
        wxMediaMessage.title = title                    // 小程序消息title
        wxMediaMessage.description = desc              // 小程序消息desc
        // The chat thumbnail stays below 128 * 1024 = 131072 bytes.
        wxMediaMessage.thumbData = compressBitmap(context, cover, 128 * 1024)
        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as this request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = wxMediaMessage
        req.scene = SendMessageToWX.Req.WXSceneSession  // 目前只支持会话
        val sendResult = api.sendReq(req)
        Log.d("WeiXinRegister", "sendResult = $sendResult")
    }

    fun shareWebpage(context: Context, path: String, title: String, desc: String,backCompatibleUrl: String, cover: Bitmap? = null) {
        val wxWebpage = WXWebpageObject()
        wxWebpage.webpageUrl = backCompatibleUrl
        val wxMediaMessage = WXMediaMessage(wxWebpage)
        wxMediaMessage.title = title                     //网页消息title
        wxMediaMessage.description = desc              //网页消息desc
        // The timeline thumbnail stays below 32 * 1024 = 32768 bytes.
        wxMediaMessage.thumbData = compressBitmap(context, cover, 32 * 1024)
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = wxMediaMessage
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        val sendResult = api.sendReq(req)
        Log.d("WeiXinRegister", "sendResult = $sendResult")
    }
}
