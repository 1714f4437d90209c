/*
 * Switches status bar icons and text between dark and light. On Android M and later it uses the
 * platform light-status-bar flag. On older releases it works out the vendor system from
 * build.prop, caches the tag in SharedPreferences, and sets a vendor window flag through
 * reflection.
 */
package com.landanor.linkservice.utils

import android.app.Activity
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.WindowManager
import com.landanor.linkservice.app.MyApplication
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties

/**
 * 状态栏工具类
 *
 * 修改状态栏字体颜色为暗色
 */

object StatusBarUtils {

    private fun detectSysType(): String {
        // Detection runs only when no tag is stored under sysType yet.
        var sysType = SharedPreferencesUtils.getParam(MyApplication.context, "sysType", "") as String
        if (sysType.isEmpty()) {
            try {
                // This is set before reading the file, so an IOException still returns sys_other;
                // that fallback is not saved, so a later call reads build.prop again.
                sysType = "sys_other"
                val p = Properties()
                FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { p.load(it) }
                if (p.getProperty("ro.miui.ui.version.code", null) != null || p.getProperty("ro.miui.ui.version.name", null) != null || p.getProperty("ro.miui.internal.storage", null) != null) {
                    sysType = "sys_miui"
                } else if (p.getProperty("ro.build.hw_emui_api_level", null) != null || p.getProperty("ro.build.version.emui", null) != null || p.getProperty("ro.confg.hw_systemversion", null) != null) {
                    sysType = "sys_emui"
                } else {
                    // When neither property set matches, a case-insensitive substring test on the
                    // display id property picks the tag.
                    val displayId = buildDisplayId
                    when {
                        displayId.toLowerCase().contains("flyme") -> sysType = "sys_flyme"
                        else -> sysType = "sys_other"
                    }
                }
                SharedPreferencesUtils.setParam(MyApplication.context, "sysType", sysType)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return sysType
    }

    private fun getSystemProperty(propName: String, defaultValue: String): String {
        var value: String
        try {
            // SystemProperties is reached only by reflection. Its get is static, so invoke ignores
            // the receiver, and any failure, such as a missing class or method, returns
            // defaultValue.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            value = get.invoke(c, propName, defaultValue) as String
        } catch (e: Exception) {
            value = defaultValue
        }

        return value
    }

    private fun setMiuiDarkStatusBarIcon(activity: Activity, isDark: Boolean): Boolean {
        val window = activity.window
        if (window != null) {
            val clazz = window.javaClass
            try {
                var darkModeFlag = 0
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                darkModeFlag = field.getInt(layoutParams)
                val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                if (isDark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag)
                }
                // true means the reflective call went through; false means the window was null or
                // a lookup or call threw.
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return false
    }

    private val buildDisplayId: String
        get() = getSystemProperty("ro.build.display.id", "")

    private fun setMeizuDarkStatusBarIcon(activity: Activity, isDark: Boolean): Boolean {
        var result = false
        val window = activity.window
        if (window != null) {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                // Read-modify-write on the field: dark ORs the bit in, light masks it out, and
                // other bits stay; for example, value 0b0101 with bit 0b0010 becomes 0b0111 for
                // dark and stays 0b0101 for light.
                var value = meizuFlags.getInt(lp)
                if (isDark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // Assigning attributes back hands the changed params to the window so the new flag
                // takes effect.
                window.attributes = lp
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * 设置状态栏字体图标颜色模式
     *
     * @param isFontColorDark true 深色状态栏字体  false 浅色状态栏字体
     */
    fun setStatusBarLightMode(activity: Activity, isFontColorDark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView: View
            // setSystemUiVisibility replaces the whole flag set, so both branches also clear any
            // other visibility flags set on the decor view elsewhere.
            if (isFontColorDark) {
                decorView = activity.window.decorView
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                decorView = activity.window.decorView
                decorView.setSystemUiVisibility(0)
            }
        } else {
            // detectSysType may run twice here; once a tag is cached, the second call only reads
            // SharedPreferences.
            if (detectSysType() == "sys_miui") {
                setMiuiDarkStatusBarIcon(activity, isFontColorDark)
            } else if (detectSysType() == "sys_emui") {
                setMeizuDarkStatusBarIcon(activity, isFontColorDark)
            }
        }
    }

}
