/*
 * Pairs each journal kind with its display string. getKey maps a display string back to a constant
 * name.
 */
package com.landanor.linkservice.pojo.work

enum class JournalEnum(val typeString: String) {
    DAILY("日报"),
    WEEKLY("周报"),
    MONTHLY("月报");

    companion object {
        /**
         * A string matching none of the three typeString values returns "DAILY".
         */
        fun getKey(reasonString: String): String {
            return when (reasonString) {
                DAILY.typeString -> DAILY.name
                WEEKLY.typeString -> WEEKLY.name
                MONTHLY.typeString -> MONTHLY.name
                else -> DAILY.name
            }
        }
    }
}
