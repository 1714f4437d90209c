/*
 * Maps download URLs to files in one shared directory on external storage, using the text after
 * the last slash as the file name, and checks the LitePal Policy table for favourites. getFile,
 * isFileExist and rmoveFile all combine defaultDirectory with getFileName, so the same URL always
 * maps to the same file.
 */
package com.landanor.linkservice.utils.downloadmanager

import android.content.Context
import android.os.Environment
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.db.Policy
import java.io.File
import org.litepal.crud.DataSupport

object DownloadManager {
    fun getFile(url: String): File {
        val file = File(defaultDirectory + getFileName(url))
        return file
    }

    fun rmoveFile(path:String){
        getFile(path).delete()
    }

    fun isFileExist(url: String): Boolean {
        val file = File(defaultDirectory + getFileName(url))
        return file.exists()
    }

    fun getFileName(url: String): String {
        // With "a/b/c.pdf", lastIndexOf gives 3 and "c.pdf" is returned; with no slash it gives
        // -1, so the whole string comes back.
        return url.substring(url.lastIndexOf("/") + 1)
    }

    // Created lazily on first access under external storage
    var defaultDirectory = ""
        get() {
            // Empty means not yet computed; the path is built and the directory made once, and
            // mkdir does not create missing parents.
            if (field.isEmpty()) {
                field = Environment.getExternalStorageDirectory().absolutePath + File.separator + "ShuXin" + File.separator
                val defaultFile = File(field)
                if(!defaultFile.exists()){
                    defaultFile.mkdir()
                }
            }
            return field
        }
        private set

    fun isFileInFavourite(context: Context, companySystemId: Int): Boolean {
        val findPolicy =
            DataSupport.where("favourite = 1 and companySystemId = $companySystemId and userId = ${AuthManager.getUserInfo(context).userId}")
                .find(Policy::class.java)
        if (findPolicy.isEmpty()) {
            return false
        }
        return true

    }
}
