/*
 * Downloads and installs an app update on the IntentService worker thread. onHandleIntent passes
 * the AppVersion extra to startUpdate. That method builds the target path in the app's external
 * downloads folder, shows an ongoing notification and sets UpdateConstants.versionDownloadingFlag.
 * If a file there already matches the expected MD5, it opens the installer at once; otherwise it
 * deletes the file and downloadApk fetches it again. The download callbacks update the
 * notification's progress, clear the flag on success or failure, and open the installer only when
 * the downloaded file's MD5 matches. The apk, fileSize, downloadDir and notification fields are
 * shared between startUpdate and these callbacks.
 */
package com.landanor.linkservice.appupdate

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import android.util.Log

import com.landanor.linkservice.R
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.pojo.AppVersion
import com.landanor.linkservice.utils.MD5Utils
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.downloadmanager.DownloadManager
import com.landanor.linkservice.utils.downloadmanager.DownloadUtils

import java.io.File

class UpdateAppService : IntentService("UpdateAppService") {
    /**
     * One fixed id, so every notify and cancel call targets the same notification.
     */
    private val notificationId: Int = 1223
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null
    private var downloadDir: String? = null
    /**
     * Copied from AppVersion; onDownloading uses it as the denominator for the progress
     * percentage.
     */
    private var fileSize: Long = 0
    private var apk: File? = null

    /**
     * On N and later, a FileProvider content URI with a read grant is used, because file URIs
     * cannot be shared with the installer there. The authority string must match the provider
     * declared in the manifest. NEW_TASK is needed because a service, not an activity, starts the
     * installer.
     */
    private fun createInstallIntent(file: File, context: Context): Intent {
        val intent: Intent
        //APK的URL
        val apkUrl: Uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    FileProvider.getUriForFile(context, "com.landanor.linkservice.fileprovider", file)
                } else {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    Uri.fromFile(file)
                }

        //配置intent
        apkUrl.let {
            intent.setDataAndType(it, "application/vnd.android.package-archive")
            return intent
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must equal the channel id given to the builder in initNotification. Channels
            // exist only on O and later.
            val channel = NotificationChannel("UpdateNotify", "应用更新", NotificationManager.IMPORTANCE_LOW)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * 根据intent中的版本信息安装已下载的apk或开始下载
     */
    private fun startUpdate(intent: Intent?) {
        // Stay empty when the intent is null, so the file name rule then gets an empty name.
        var path: String = ""
        var fileName: String = ""
        var md5: String? = ""

        if (intent != null) {
            // The intent must carry an AppVersion under appVersion; the non-null cast throws
            // otherwise.
            val x = intent.getSerializableExtra("appVersion") as AppVersion
            path = x.fileName
            fileName = x.fileName
            md5 = x.md5
            fileSize = x.fileSize
        }

        // Stops before any notification is shown when external storage is unavailable and this
        // returns null.
        val externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        downloadDir = externalFilesDir.absolutePath
        //文件的唯一名称生成规则
        val name = DownloadManager.getFileName(fileName)
        //目标路径和文件名
        val filePath = downloadDir + File.separator + name
        apk = File(filePath)
        //创建通知
        initNotification()
        //flag
        UpdateConstants.versionDownloadingFlag = true
        apk?.let {
            if (!it.exists()) {
                it.mkdir()
            }
            // A leftover file whose MD5 matches goes straight to the installer, with no download.
            if (it.exists() && md5 == MD5Utils.getMD5(MD5Utils.getBytes(it.absolutePath))) {
                //完成
                UpdateConstants.versionDownloadingFlag = false
                notificationManager?.cancel(notificationId)
                //调用系统安装页面
                startActivity(createInstallIntent(it, this@UpdateAppService))
                //结束掉
                return
            }
            //如果文件存在  先删除
            if (it.exists()) {
                // Deleted so the download writes to a fresh target.
                it.delete()
            }
            createNotificationChannel()
            val url = "https://version.update.example/" + path
            //开始下载文件
            downloadApk(url, md5)
            Log.e("UpdateService", "path = $path, fileName = $name" + "md5 = $md5")
        }
    }

    /**
     * Each callback clears versionDownloadingFlag and cancels the progress notification once the
     * download ends.
     */
    private fun downloadApk(url: String, md5: String?) {
        DownloadUtils.getInstance().downloadSync(url, downloadDir, apk?.absolutePath, object : DownloadUtils.OnDownloadListener {
            override fun onDownloadFailed() {
                apk?.let {
                    if (!it.exists()) {
                        it.mkdir()
                    }
                    if (it.exists()) {
                        it.delete()
                    }
                }

                // On failure, the ongoing notification is cancelled and reposted as dismissible
                // and auto-cancelling with zero progress and "下载失败" text.
                UpdateConstants.versionDownloadingFlag = false
                //下载失败
                notificationManager?.cancel(notificationId)
                notificationBuilder?.setOngoing(false)
                notificationBuilder?.setAutoCancel(true)
                notificationBuilder?.setProgress(100, 0, false)
                notificationBuilder?.setContentText("下载失败")
                notificationManager?.notify(notificationId, notificationBuilder?.build())
            }

            override fun onDownloadSuccess(path: String) {

                val file = apk ?: return

                // The installer opens only if the downloaded bytes match the expected MD5. On a
                // mismatch the file is deleted and a "file damaged" toast is shown.
                if (md5 == MD5Utils.getMD5(MD5Utils.getBytes(file.absolutePath))) {
                    //完成
                    UpdateConstants.versionDownloadingFlag = false
                    //下载完成
                    notificationManager?.cancel(notificationId)
                    //调用系统安装页面
                    val installIntent =
                            createInstallIntent(file, this@UpdateAppService)
                    startActivity(installIntent)
                } else {
                    UpdateConstants.versionDownloadingFlag = false
                    notificationManager?.cancel(notificationId)
                    if (file.exists()) {
                        file.delete()
                        ToastUtils.showShort(MyApplication.context, "文件损坏，请重新下载")
                    }
                }

            }

            override fun onDownloading(progress: Long) {
                UpdateConstants.versionDownloadingFlag = true
                //进度回调
                notificationBuilder?.setProgress(100, (progress * 100 / fileSize).toInt(), false)
                notificationBuilder?.setContentText("${Utils.formatFileSize(progress)}/${Utils.formatFileSize(fileSize)}")
                notificationManager?.notify(notificationId, notificationBuilder?.build())
            }
        })
    }

    private fun initNotification() {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // setOngoing(true) keeps the notification from being swiped away while a download runs.
        notificationBuilder = NotificationCompat.Builder(this@UpdateAppService, "UpdateNotify")
                .setContentTitle("软件更新")
                .setPriority(-1)
                .setContentText(getString(R.string.app_name) + getString(R.string.app_update))
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.mipmap.ic_launcher)
    }

    /**
     * IntentService runs queued intents one at a time on a worker thread, so update requests never
     * overlap.
     */
    override fun onHandleIntent(intent: Intent?) {

        startUpdate(intent)


    }
}
