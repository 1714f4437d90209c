/*
 * Pairs each leave reason with its Chinese display label and maps a label back to the constant's
 * name.
 */
package com.landanor.linkservice.pojo.work

enum class LeaveReasonEnum(val reasonString: String) {
    PERSONAL("事假"),
    SICK("病假"),
    WORKDAYOFF("调休"),

    ANNUAL("年休假"),
    MARITAL("婚假"),
    BEAR("生育假");

    companion object {
        /**
         * Returns the name of the constant whose reasonString equals the label, so SICK's label
         * gives "SICK", while unmatched or empty input falls through to "PERSONAL".
         */
        fun getKey(reasonString: String): String {
            return when (reasonString) {
                SICK.reasonString -> {
                    SICK
                }

                WORKDAYOFF.reasonString -> {
                    WORKDAYOFF
                }

                ANNUAL.reasonString -> {
                    ANNUAL
                }

                MARITAL.reasonString -> {
                    MARITAL
                }

                BEAR.reasonString -> {
                    BEAR
                }

                else -> {
                    PERSONAL
                }
            }.name
        }
    }
}
