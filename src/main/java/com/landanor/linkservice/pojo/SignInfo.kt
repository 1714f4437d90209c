/*
 * Immutable record of sign counts, minutes and Long times, all defaulting to zero; unlike Salary
 * it is not Parcelable.
 */
package com.landanor.linkservice.pojo

data class SignInfo(


    val companyId: Int = 0,

    val earlyOff: Int = 0,


    val lateOn: Int = 0,


    val lateonMinute: Int = 0,


    val nosignNum: Int = 0,


    val signTime: Long = 0L,


    val signinTime: Long = 0L,


    val userId: Int = 0,


    val signoutTime: Long = 0L,

    val earlyoffMinute: Long = 0L
)
