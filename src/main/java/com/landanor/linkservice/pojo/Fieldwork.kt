/*
 * Holds one fieldwork record for passing between Android components, with @Parcelize generating
 * its Parcelable code. Images and labels are stored as JSON text, and the two getters turn that
 * text into typed lists. commentNum is the only mutable field, so a count can change in place
 * while the rest stays fixed.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landanor.linkservice.pojo.work.ImageData
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Fieldwork(
        val fieldworkId: Int = 0,
        val imagesData: String = "",
        val fieldworkTime: Long = 0,
        val labelData: String = "",
        val labelId: Int = 0,
        var commentNum: Int = 0,
        val labelName: String = "",
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val location: String = "",
        val note: String = "",
        val userId: Int = 0,
        val searchUserIds: List<Int> = listOf(),
        val user: User? = null,
        val watermark: Boolean = false
) : Parcelable {
        fun getImageList(): List<ImageData> {
                return try {
                        // An anonymous TypeToken keeps the generic ArrayList<ImageData> type,
                        // which a plain class literal would lose to erasure; the string is parsed
                        // again on every call.
                        Gson().fromJson<ArrayList<ImageData>>(imagesData, object : TypeToken<ArrayList<ImageData?>?>() {}.type)
                } catch (e: Exception) {
                        // Malformed JSON or any other exception while parsing gives an empty list
                        // instead of being thrown.
                        arrayListOf<ImageData>()
                }
        }

        /**
         * Parses labelData in the same way as getImageList, and also falls back to an empty
         * list.
         */
        fun getLabelList(): List<LabelDetail> {
                return try {
                        Gson().fromJson<ArrayList<LabelDetail>>(labelData, object : TypeToken<ArrayList<LabelDetail?>?>() {}.type)
                } catch (e: Exception) {
                        arrayListOf<LabelDetail>()
                }
        }
}
