/*
 * Parcelable user record whose equality and hash depend only on userId, so collections treat users
 * with the same id as one entry even when other fields differ. The computed properties are
 * recalculated on each read: pinyin from name, a full avatar URL, and display labels for gender
 * and work status.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import com.landanor.linkservice.pojo.userstatus.GrowthBean
import com.landanor.linkservice.utils.PinyinUtils
import kotlinx.android.parcel.Parcelize

@Parcelize
data class User(
    var workStatus: String = "",
    var attention: Boolean = false,
    var avatar: String = "",
    var birth: String = "",
    var company: Company?  = null,
    var department: Department? = null,
    var gender: String = "",
    var level: String = "",
    var name: String = "",
    var position: String = "",
    var permissionsList: List<String> = emptyList(),
    var token: String = "",
    var uniqueCode: String? = null,
    var userCourseModels: List<GrowthBean> = emptyList(),
    var userId: Int = 0,
    var username: String = ""
) : Parcelable{

    override fun equals(other: Any?): Boolean {
        // Only the id is compared, so two users with id 5 but different names are equal.
        if(other is User) return userId == other.userId
        // For any non-User argument this falls back to identity, which gives false.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Hashes the same single field that equals compares, keeping both consistent.
        return userId.hashCode()
    }

    override fun toString(): String {
        return "User(workStatus=$workStatus, attention=$attention, avatar=$avatar, birth=$birth, company=$company, department=$department, gender=$gender, level=$level, name=$name, position=$position, permissionsList=$permissionsList, token=$token, uniqueCode=$uniqueCode, userCourseModels=$userCourseModels, userId=$userId, username=$username)"
    }

    /**
     *  名字的拼音
     */
    val py: String
        get() = PinyinUtils.getPinyin(name)

    /**
     * 名字第一个字的拼音
     */
    val firstSpell: String
        get() = PinyinUtils.getFirstSpell(name)

    /**
     * The path is appended with no separator, so avatar must bring its own leading slash.
     */
    val fullAvatar: String
        get() = "https://uploads.example${this.avatar}"

    /**
     * Only the exact strings MALE and FEMALE map to a label; the empty default gives unknown.
     */
    val meaningfulGender:String
        get() = when(gender){
            "MALE" -> "男"
            "FEMALE" -> "女"
            else -> "未知"
        }

    /**
     * Unknown or empty statuses show the same label as NORMAL.
     */
    val meaningfulWorkStatus:String
        get() = when(workStatus){
            "NORMAL" -> "正常"
            "LEAVE" -> "请假"
            "FIELDWORK" -> "外勤"
            "ABNORMAL" -> "异常"
            else -> "正常"
        }

}
