/*
 * Keeps the signed-in user's local state in the private SharedPreferences file "user_data". This
 * covers the login flag, the profile as Gson JSON, the agreement flag, approval strings, the
 * attention list, the company switch config, the last check-in location, daily first-entry times,
 * a device code and an encrypted password. Each method opens the file itself, and setters use
 * apply(), so a value can be read back at once while the disk write happens later. setUserInfo
 * also turns the login flag on, and quitLogin turns only that flag off. savePassword, getPassword
 * and passwordKey share one key-store alias and one byte layout, so all three must change
 * together.
 */
package com.landanor.linkservice.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.landanor.linkservice.pojo.CompanySwitch
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.Utils
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AuthManager {

    /**
     * Removes only the stored ciphertext. The key-store key stays and is reused by the next
     * savePassword.
     */
    fun clearPassword(context: Context){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        data.edit().apply {
            remove("user_password")
            apply()
        }
    }

    fun getAgreement(context: Context): Boolean {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getBoolean("isAgree", false)
    }

    /**
     * The approval strings are stored exactly as given to their setters and read back as "" when
     * unset.
     */
    fun getApplyApprove(context: Context): String {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getString("applyApprove", "")!!
    }

    /**
     * Reads the JSON array that setAttentionUsers stored. When nothing is stored it returns an
     * empty list, and each call returns a new mutable list.
     */
    fun getAttentionUsers(context: Context): MutableList<User> {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val json  = data.getString("userAttention", "")!!
        val users = mutableListOf<User>()
        if (json.isNotEmpty()){
            val gson = Gson()
            // The anonymous TypeToken keeps the element type User, so Gson builds User objects and
            // not generic maps.
            val attentionList = gson.fromJson<List<User>>(json, object : TypeToken<List<User>>() {}.type)

            users.addAll(attentionList)
        }

        return users
    }

    fun getCompanySwitch(context: Context) : CompanySwitch{
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val defaultConfig = CompanySwitch()
        // When nothing is stored, the default is the JSON of a fresh CompanySwitch, so the result
        // holds the class's default values.
        val json  = data.getString("companySwitch", Gson().toJson(defaultConfig))
        val gson = Gson()
        return gson.fromJson(json, CompanySwitch::class.java)
    }

    fun getLeaveApprove(context: Context): String {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getString("leaveApprove", "")!!
    }

    fun getLoanApprove(context: Context): String {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getString("loanApprove", "")!!
    }

    //获取我上一次的打卡地点
    fun getMyLocation(context: Context) : String{
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getString("attendanceLatLng", "")!!
    }

    /**
     * Empty when nothing is stored, or when the stored value can't be decrypted, as with a password
     * that an older version kept in plain text.
     */
    fun getPassword(context: Context) : String{
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val stored = data.getString("user_password", "")!!
        // Below API 23 savePassword never stores anything, so nothing is decrypted there.
        if (stored.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return ""
        return try {
            // Layout is a 12-byte IV, then the ciphertext with a 16-byte tag. A 5-byte password
            // gives 12+5+16 = 33 bytes, which is 44 Base64 characters.
            val sealed = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is read from bytes 0 to 11. A 128-bit tag is GCM's default, the same length
            // encryption appended. A wrong key or altered bytes fail the tag check.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), GCMParameterSpec(128, sealed, 0, 12))
            String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The AES key in the Android key store that the password is encrypted with, made on first use.
     */
    private fun passwordKey(): SecretKey {
        // The Android key store must be loaded, here with no parameters, before keys can be looked
        // up.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey("user_password", null) as SecretKey?)?.let { return it }
        // Only runs when no key exists under the alias. The generated key stays inside the key
        // store.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The GCM mode and no padding must match the "AES/GCM/NoPadding" transformation, or the
        // key store refuses to init the cipher.
        generator.init(KeyGenParameterSpec.Builder("user_password", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
        return generator.generateKey()
    }

    fun getReimburseApprove(context: Context): String {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getString("reimburseApprove", "")!!
    }

    fun getUniqueCode(context: Context): String {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        // Expects setUniqueCode to have run first. With nothing stored, the default is null and !!
        // throws.
        return data.getString("uniqueCode", null)!!
    }

    /**
     * Returns a fresh User when nothing is stored or when the JSON is malformed.
     */
    fun getUserInfo(context: Context): User {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val json  = data.getString("user_info", "")!!
        if (json.isNotEmpty()){
            try {
                val gson = Gson()
                return gson.fromJson(json, User::class.java)
            } catch (e: JsonSyntaxException) {
                return User()
            }
        }
        return User()
    }

    fun isLogin(context: Context) : Boolean{
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        return data.getBoolean("isLogin", false)
    }

    fun isTodayBirth(context: Context): Boolean {
        val static = getUserInfo(context).birth
        val now = System.currentTimeMillis()
        val today=  TimeUtils.timeFormatData(now, TimeUtils.FORMAT_YMD)
        // Compares the month and day of the stored birth (FORMAT_YMD) with today's.
        return static.endsWith(today.substring(4))
    }

    fun isTodayFirstInAppActivities(context: Context) : Boolean{
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        // The default of 1 ms after the epoch formats to a 1970 date, so with nothing stored the
        // method returns true.
        val lastTime: Long = data.getLong("todayFirstInAppActivities", 1L )
        val lastDate = TimeUtils.timeFormatData(lastTime, TimeUtils.FORMAT_YMD)
        val today = TimeUtils.timeFormatData(System.currentTimeMillis(), TimeUtils.FORMAT_YMD)
        // Compares calendar dates as formatted strings, not 24-hour spans. A time stored at 23:50
        // yesterday gives true at 00:10 today.
        return lastDate != today
    }

    //是否是今天第一次进入应用
    fun isTodayFirstInAppTime(context: Context) : Boolean{
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        // Same daily check as isTodayFirstInAppActivities, but under its own key, so the two are
        // tracked separately.
        val lastTime: Long = data.getLong("todayFirstInAppTime", 1L )
        val lastDate = TimeUtils.timeFormatData(lastTime, TimeUtils.FORMAT_YMD)
        val today = TimeUtils.timeFormatData(System.currentTimeMillis(), TimeUtils.FORMAT_YMD)
        return lastDate != today
    }

    /**
     * Only clears the flag. The stored profile remains, and getUserInfo still returns the last
     * user.
     */
    fun quitLogin(context: Context) {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putBoolean("isLogin", false)
        editor.apply()
    }

    fun saveMyLocation(context: Context, string : String){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("attendanceLatLng", string)
        editor.apply()
    }

    /**
     * Keeps the password only encrypted, as its 12-byte IV followed by the ciphertext in Base64. The
     * key store's AES keys need API 23, so older systems don't remember it.
     */
    fun savePassword(context: Context, password: String){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the key store picks a new random 12-byte IV on every save, and
        // cipher.iv reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey())
        // The IV comes first, in the order getPassword's slicing expects.
        val sealed = cipher.iv + cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("user_password", Base64.encodeToString(sealed, Base64.NO_WRAP))
        editor.apply()
    }

     fun setAgreement(context: Context, agree: Boolean){
         val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
         val editor = data.edit()
         editor.putBoolean("isAgree", agree)
         editor.apply()
    }

    fun setApplyApprove(context: Context, string: String){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("applyApprove", string)
        editor.apply()
    }

    /**
     * Takes already serialized JSON, which must be an array of User for getAttentionUsers to parse
     * it.
     */
    fun setAttentionUsers(context: Context, string: String){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("userAttention", string)
        editor.apply()
    }

    /**
     * Takes already serialized JSON that getCompanySwitch parses as a CompanySwitch.
     */
    fun setCompanySwitch(context: Context, companySwitch: String) {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("companySwitch", companySwitch)
        editor.apply()
    }

    fun setLeaveApprove(context: Context, string: String){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("leaveApprove", string)
        editor.apply()
    }

    fun setLoanApprove(context: Context, string: String){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("loanApprove", string)
        editor.apply()
    }

    fun setReimburseApprove(context: Context, string: String){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putString("reimburseApprove", string)
        editor.apply()
    }

    /**
     * Takes a time in epoch milliseconds. Only its calendar date matters to the daily check.
     */
    fun setTodayFirstInAppActivities(context: Context, time: Long){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putLong("todayFirstInAppActivities", time)
        editor.apply()
    }

    fun setTodayFirstInAppTime(context: Context, time: Long){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        editor.putLong("todayFirstInAppTime", time)
        editor.apply()
    }

    fun setUniqueCode(context: Context) {
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        // Overwrites any earlier code each time it is called.
        editor.putString("uniqueCode", Utils.getUniquePsuedoID())
        editor.apply()
    }

    fun setUserInfo(context: Context, user : User){
        val data: SharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = data.edit()
        val gson = Gson()
        editor.putString("user_info", gson.toJson(user))
        // The only place in this object that sets the login flag to true.
        editor.putBoolean("isLogin", true)
        editor.apply()
    }
}
